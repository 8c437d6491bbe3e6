package com.renronix.allayfolks.worldgen;

import com.renronix.allayfolks.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * A single-block piece that only marks where an allay home belongs; it places nothing itself.
 * The home is set down later by the chunk-load handlers, once the city or village is there.
 */
public class AncientCityHomeMarker extends StructurePiece {
    public AncientCityHomeMarker(BoundingBox box) {
        super(ModStructures.ANCIENT_CITY_HOME_MARKER.get(), 0, box);
    }

    public AncientCityHomeMarker(CompoundTag tag) {
        super(ModStructures.ANCIENT_CITY_HOME_MARKER.get(), tag);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox chunkBox, net.minecraft.world.level.ChunkPos chunk, BlockPos pivot) {
    }
}
