// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/** A piece of a jigsaw structure (a village house): the pool element it was made from. */
public class PoolElementStructurePiece extends StructurePiece {
    private final Object element;

    public PoolElementStructurePiece(StructurePieceType type, Object element, BoundingBox box) {
        super(type, 0, box);
        this.element = element;
    }

    /** The pool element; its text names its template. */
    public Object getElement() {
        return element;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putString("pool_element", String.valueOf(element));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
    }
}
