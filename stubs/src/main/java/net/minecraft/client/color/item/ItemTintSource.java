// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.color.item;

public interface ItemTintSource {
}
