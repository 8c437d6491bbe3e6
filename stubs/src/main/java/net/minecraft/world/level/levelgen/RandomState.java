// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** A world's noise state; the stand-in's climate carries nothing to sample. */
public class RandomState {
    /** The noise state of a world with these settings and seed; the stand-in keeps no noise. */
    public static RandomState create(NoiseGeneratorSettings settings,
                                     net.minecraft.core.HolderLookup<net.minecraft.world.level.levelgen.synth.NormalNoise.NoiseParameters> noises,
                                     long seed) {
        return new RandomState();
    }

    public Climate.Sampler sampler() {
        return new Climate.Sampler();
    }

    public Climate.Sampler createClimateSampler(SamplerContext context) {
        return sampler();
    }
}
