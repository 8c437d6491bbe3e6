/*
 * Places a few blocks in chunk (-1, -1) of a server level, has MapSurface note that chunk, and
 * checks three things. It checks the colour kept for each 4 by 4 cell, the dirty flag after a
 * first and a repeated note, and the layout of the tag that save writes for the dimension.
 */
package com.renronix.allayfolks.colony;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;

class MapSurfaceTest {
    /**
     * Dimensions are keyed by their id string, and the saved tag uses the same string as the key
     * of that dimension's compound.
     */
    private static final String OVERWORLD = "minecraft:overworld";

    @Test
    void chunksAreSampledCellByCellFromTheirSurface() {
        ServerLevel level = new ServerLevel(new MinecraftServer(RegistryAccess.EMPTY, Path.of("target/gamedir")), Level.OVERWORLD, RegistryAccess.EMPTY, 0L);
        // samples sit at x and z 2, 6, 10, 14 of a chunk: here chunk -1, -1
        level.setBlock(new BlockPos(-14, 64, -14), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        // Block -10 is local x 6 in chunk -1, whose first block is -16, so it falls on the second
        // sample column.
        level.setBlock(new BlockPos(-10, 63, -14), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-10, 64, -14), Blocks.SHORT_GRASS.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-6, 63, -14), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(-6, 64, -14), Blocks.WATER.defaultBlockState(), 3);
        // Chunk (-1, -1) spans blocks -16 to -1 on both axes, which is why every block placed
        // above falls inside it.
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(-1, -1));

        MapSurface surface = new MapSurface();
        surface.note(OVERWORLD, chunk);
        assertTrue(surface.isDirty());
        assertEquals(MapColor.GRASS.id, surface.colourAt(OVERWORLD, -14, -14));
        // a whole 4 x 4 cell shares its sample: block -16 lies in the same cell as -14
        assertEquals(MapColor.GRASS.id, surface.colourAt(OVERWORLD, -16, -13));
        // dry plants are looked through, water is not
        assertEquals(MapColor.STONE.id, surface.colourAt(OVERWORLD, -10, -14));
        assertEquals(MapColor.WATER.id, surface.colourAt(OVERWORLD, -6, -14));
        // Block (-2, -2) is local (14, 14), a sample spot where nothing was placed, so its cell
        // reads MapColor.NONE.
        assertEquals(MapColor.NONE.id, surface.colourAt(OVERWORLD, -2, -2));
        // Block (5, 5) lies in chunk (0, 0), which was never noted, and a dimension that was never
        // noted also reads 0.
        assertEquals(0, surface.colourAt(OVERWORLD, 5, 5));
        assertEquals(0, surface.colourAt("minecraft:the_nether", -14, -14));

        // sampling the same surface again changes nothing
        surface.setDirty(false);
        surface.note(OVERWORLD, chunk);
        assertFalse(surface.isDirty());

        // The saved tag holds one compound per dimension. That compound lists the noted chunks as
        // packed longs and the colours as one byte array of GRID times GRID entries.
        CompoundTag saved = surface.save(new CompoundTag(), RegistryAccess.EMPTY);
        CompoundTag dim = saved.getCompoundOrEmpty(OVERWORLD);
        assertArrayEquals(new long[]{ChunkPos.pack(-1, -1)}, dim.getLongArray("Chunks").orElseThrow());
        assertEquals(MapSurface.GRID * MapSurface.GRID, dim.getByteArray("Colours").orElseThrow().length);
    }
}
