// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

public class InputWithModifiers {
}
