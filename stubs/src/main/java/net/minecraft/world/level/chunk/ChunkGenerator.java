// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * What makes a world's terrain: here the biomes come from a biome source, the terrain is what
 * the world already holds (the world handed in, or the generator's own), and no structures are generated.
 */
public class ChunkGenerator {
    private final BiomeSource biomeSource;
    private final int minY;
    private final int genDepth;
    /** The world this generator makes the terrain of, if it has one: its terrain is what that world holds. */
    @Nullable
    private final LevelReader world;

    public ChunkGenerator(BiomeSource biomeSource, int minY, int genDepth) {
        this(biomeSource, minY, genDepth, null);
    }

    /** The generator of a world, whose terrain is what the world holds. */
    public ChunkGenerator(BiomeSource biomeSource, int minY, int genDepth, @Nullable LevelReader world) {
        this.biomeSource = biomeSource;
        this.minY = minY;
        this.genDepth = genDepth;
        this.world = world;
    }

    /** The world whose blocks a column is read from: the one given, else this generator's own, else none. */
    @Nullable
    private LevelReader reader(LevelHeightAccessor level) {
        return level instanceof LevelReader reader ? reader : world;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    public int getMinY() {
        return minY;
    }

    public int getGenDepth() {
        return genDepth;
    }

    /** The height of the terrain at a column: the world's own where the world is given or this generator has one. */
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        LevelReader reader = reader(level);
        return reader != null ? reader.getHeight(type, x, z) : minY;
    }

    /** The overworld's sea level; the stand-in generator has no settings of its own. */
    public int getSeaLevel() {
        return 63;
    }

    /** The highest block of the column's terrain (one below its base height). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        return getBaseHeight(x, z, type, level, randomState) - 1;
    }

    /** The column of terrain: the world's own blocks where the world is given or this generator has one, else air. */
    public net.minecraft.world.level.NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        net.minecraft.world.level.block.state.BlockState[] column = new net.minecraft.world.level.block.state.BlockState[level.getHeight()];
        LevelReader reader = reader(level);
        for (int i = 0; i < column.length; i++) {
            column[i] = reader != null
                    ? reader.getBlockState(new BlockPos(x, level.getMinY() + i, z))
                    : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return new net.minecraft.world.level.NoiseColumn(level.getMinY(), column);
    }

    /** The nearest generated structure of the set: none, as nothing is generated here. */
    @Nullable
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                     BlockPos from, int range, boolean skipKnown) {
        return null;
    }
}
