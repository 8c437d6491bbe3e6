// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
}
