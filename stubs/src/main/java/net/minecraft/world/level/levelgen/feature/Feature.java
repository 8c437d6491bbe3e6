// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;


/** A kind of thing world generation places (trees, ore veins ...), registered under its id. */
public class Feature<T> {
    /** A feature written as its registry id. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<Feature<?>> DIRECT_CODEC = (Codec) BuiltInRegistries.FEATURE.byNameCodec();

    /** Grows this feature at pos; the stand-in world has no generation, so nothing is placed. */
    public boolean place(net.minecraft.server.level.ServerLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        return false;
    }
}
