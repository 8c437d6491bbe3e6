// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A chunk of a level: a view of the level's blocks inside the chunk's column. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    private boolean inside(BlockPos pos) {
        return pos.getX() >> 4 == chunkPos.x() && pos.getZ() >> 4 == chunkPos.z();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity entity : level.blockEntities()) {
            if (inside(entity.getBlockPos())) out.put(entity.getBlockPos(), entity);
        }
        return out;
    }

    /** The section at this index, counted from the bottom of the world. */
    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos.getMinBlockX(), (getMinSectionY() + index) << 4, chunkPos.getMinBlockZ());
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    /** The y of the top block of the kind in a column (x and z inside the chunk), from the level's height. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
