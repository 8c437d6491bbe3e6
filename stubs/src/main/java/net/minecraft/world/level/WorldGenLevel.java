// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** A world that features and structures are placed into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();
}
