// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

/** A dyed item's colour, as 0xRRGGBB. */
public record DyedItemColor(int rgb) {
}
