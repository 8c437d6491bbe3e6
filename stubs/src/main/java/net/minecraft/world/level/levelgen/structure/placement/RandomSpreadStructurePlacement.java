// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * One start in each spacing-by-spacing cell of chunks, at a random chunk of the cell that stays
 * at least {@code spacing - separation} in from its far edges.
 */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    /**
     * Only spacing, separation and salt are read, with no spread type or frequency; Minecraft also
     * rejects a spacing not above separation, which here reaches nextInt as a zero or negative
     * range and throws.
     */
    public static final com.mojang.serialization.MapCodec<RandomSpreadStructurePlacement> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.mapCodec(i -> i.group(
                    com.mojang.serialization.Codec.INT.fieldOf("spacing").forGetter(RandomSpreadStructurePlacement::spacing),
                    com.mojang.serialization.Codec.INT.fieldOf("separation").forGetter(RandomSpreadStructurePlacement::separation),
                    com.mojang.serialization.Codec.INT.fieldOf("salt").forGetter(p -> p.salt)
            ).apply(i, RandomSpreadStructurePlacement::new));

    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) {
        this.spacing = spacing;
        this.separation = separation;
        this.salt = salt;
    }

    public int spacing() {
        return spacing;
    }

    public int separation() {
        return separation;
    }

    /** The start chunk of the cell holding the chunk. */
    public ChunkPos getPotentialStructureChunk(long seed, int chunkX, int chunkZ) {
        int cellX = Math.floorDiv(chunkX, spacing);
        int cellZ = Math.floorDiv(chunkZ, spacing);
        WorldgenRandom random = new WorldgenRandom(RandomSource.create(0L));
        random.setLargeFeatureWithSalt(seed, cellX, cellZ, salt);
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    @Override
    protected net.minecraft.resources.Identifier type() {
        return net.minecraft.resources.Identifier.withDefaultNamespace("random_spread");
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        ChunkPos start = getPotentialStructureChunk(state.getLevelSeed(), chunkX, chunkZ);
        return start.x() == chunkX && start.z() == chunkZ;
    }
}
