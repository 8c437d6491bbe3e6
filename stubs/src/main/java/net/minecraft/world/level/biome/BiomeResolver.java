// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** The biome at a place, in quarter-block (biome) coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z);
}
