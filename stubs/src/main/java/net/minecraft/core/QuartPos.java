// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

/** Quarter-section (4-block) coordinates, as biomes are stored. */
public final class QuartPos {
    public static int fromBlock(int v) { return v >> 2; }
}
