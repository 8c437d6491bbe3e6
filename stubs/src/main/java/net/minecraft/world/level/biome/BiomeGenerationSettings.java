// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** The features a biome places, step by step. */
public class BiomeGenerationSettings {
    /** A biome that places nothing. */
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());

    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
        this.features = List.copyOf(features);
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
