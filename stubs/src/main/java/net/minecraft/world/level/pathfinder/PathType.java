// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.pathfinder;

/** What a place is to something finding its way. */
public enum PathType {
    BLOCKED, OPEN, WALKABLE, WATER, WATER_BORDER, LAVA, DAMAGING_IN_NEIGHBOR
}
