// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.Holder;

/** A dimension's biomes chosen by climate; the stand-in climate carries nothing, so only the biomes are kept. */
public class MultiNoiseBiomeSourceParameterList {
    private final List<Holder<Biome>> biomes;

    public MultiNoiseBiomeSourceParameterList(List<Holder<Biome>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public List<Holder<Biome>> biomes() {
        return biomes;
    }
}
