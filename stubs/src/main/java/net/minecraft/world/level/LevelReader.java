// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A world that can be read: blocks, biomes, light and heights. */
public interface LevelReader extends BlockGetter {
    Holder<Biome> getBiome(BlockPos pos);

    boolean isClientSide();

    int getSeaLevel();

    RegistryAccess registryAccess();

    int getBrightness(LightLayer layer, BlockPos pos);

    /** Whether the chunk at these chunk coordinates is there. */
    boolean hasChunk(int chunkX, int chunkZ);

    ChunkAccess getChunk(int chunkX, int chunkZ);

    /** The y above the highest blocking block of a column. */
    int getHeight(Heightmap.Types type, int x, int z);

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean canSeeSky(BlockPos pos) {
        return getBrightness(LightLayer.SKY, pos) >= 15;
    }

    default int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        // Passes a sky darkening of 0 in this stub, so sky light counts at full strength at any
        // time of day, whereas the game subtracts the level's current sky darkening.
        return getRawBrightness(pos, 0);
    }

    /** Whether any block in the box holds a fluid. */
    default boolean containsAnyLiquid(AABB box) {
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.ceil(box.maxX), y1 = Mth.ceil(box.maxY), z1 = Mth.ceil(box.maxZ);
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int z = z0; z < z1; z++)
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }

    /** The block collision boxes that overlap a box, in world coordinates. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        int x0 = Mth.floor(box.minX) - 1, y0 = Mth.floor(box.minY) - 1, z0 = Mth.floor(box.minZ) - 1;
        int x1 = Mth.floor(box.maxX) + 1, y1 = Mth.floor(box.maxY) + 1, z1 = Mth.floor(box.maxZ) + 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            out.add(moved);
                            break;
                        }
                    }
                }
        return out;
    }

    /** Whether a box is free of block collisions. */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        // Checks only block collisions here, with shapes that ignore the entity; the game's check
        // also counts entities' collision boxes and, given an entity, the world border.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }
}
