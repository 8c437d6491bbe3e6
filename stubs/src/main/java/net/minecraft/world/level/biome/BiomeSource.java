// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.RandomState;

/** Where a world's biomes come from. */
public abstract class BiomeSource {
    /** Every biome this source can give. */
    public abstract Set<Holder<Biome>> possibleBiomes();

    /** The biome at a place, in biome coordinates. */
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);

    public BiomeResolver createResolver(Climate.Sampler sampler) {
        return (x, y, z) -> getNoiseBiome(x, y, z, sampler);
    }

    public BiomeResolver createCachingResolver(RandomState randomState) {
        // The stand-in climate carries nothing to sample, so every world state resolves alike.
        return createResolver(new Climate.Sampler());
    }
}
