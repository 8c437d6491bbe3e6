// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;

/** A feature with its settings as the world's data names it (a kind of tree, an ore vein). */
public class ConfiguredFeature<FC, F extends Feature<FC>> {
    /** A configured feature written as its feature's registry id (the stand-in's features carry no settings). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<ConfiguredFeature<?, ?>> DIRECT_CODEC = ((Codec<Feature<?>>) (Codec) BuiltInRegistries.FEATURE.byNameCodec())
            .xmap(feature -> new ConfiguredFeature(feature), configured -> configured.feature);

    private final F feature;

    public ConfiguredFeature(F feature) {
        this.feature = feature;
    }

    /** Grows this feature at pos; the stand-in world has no generation, so nothing is placed. */
    public boolean place(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        return false;
    }
}
