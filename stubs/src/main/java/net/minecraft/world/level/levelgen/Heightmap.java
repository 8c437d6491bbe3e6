// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

/** Column heights of a chunk, by kind of surface. */
public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, OCEAN_FLOOR_WG, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES
    }
}
