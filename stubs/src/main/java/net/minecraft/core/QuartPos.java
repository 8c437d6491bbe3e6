// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

/** Quarter-section (4-block) coordinates, as biomes are stored. */
public final class QuartPos {
    public static int fromBlock(int v) { return v >> 2; }
    public static int toBlock(int v) { return v << 2; }
    public static int fromSection(int v) { return v << 2; }
}
