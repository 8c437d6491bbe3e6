package com.renronix.allayfolks.worldgen;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.event.VillageAllayHomes;
import com.renronix.allayfolks.registry.ModStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Marks a village picked as an Allay home: the overworld counterpart of
 * {@link AncientCityHomeStructure}.
 *
 * <p>In chunks picked for a home, it takes the first village in the village tag that has a
 * generation point here in one of its own biomes, and places a single-block
 * {@link AncientCityHomeMarker} at that point.
 */
public class VillageHomeStructure extends Structure {

    public static final MapCodec<VillageHomeStructure> CODEC = simpleCodec(VillageHomeStructure::new);

    public VillageHomeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Only when enabled, and only in chunks picked for a home.
        if (!Config.villageHomes() || !VillageAllayHomes.getsHome(context.seed(), context.chunkPos()))
            return Optional.empty();

        // Tag order decides which village is used. The first village whose point passes the biome
        // check wins, and the villages after it are not tried.
        for (var village : context.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .getTagOrEmpty(StructureTags.VILLAGE)) {
            // Each village starts from the chunk's own seeded random, as it would when generated alone.
            context.random().setLargeFeatureSeed(context.seed(), context.chunkPos().x(), context.chunkPos().z());
            // The village's generation point must lie in one of that village's biomes.
            var stub = village.value().findValidGenerationPoint(context);
            // The biome is taken at the point's own height. A point outside that village's own
            // biome set moves the loop on to the next village.
            if (stub.isPresent() && village.value().biomes().contains(biomeAt(context, stub.get().position()))) {
                BlockPos pos = stub.get().position();
                return Optional.of(new GenerationStub(pos, builder -> builder.addPiece(
                        new AncientCityHomeMarker(BoundingBox.fromCorners(pos, pos)))));
            }
        }
        // Also empty when the village tag is empty.
        return Optional.empty();
    }

    // The noise biome at a block position.
    private static Holder<Biome> biomeAt(GenerationContext context, BlockPos pos) {
        // Block coordinates become quart coordinates, so the answer is the biome of the 4-block
        // noise cell holding the block.
        return context.biomeResolver().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.VILLAGE_HOME.get();
    }
}
