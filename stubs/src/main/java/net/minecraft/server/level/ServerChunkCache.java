// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks of a server world: every chunk is there, some kept forced. */
public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    private final Set<Long> forced = new HashSet<>();
    private final net.minecraft.world.level.chunk.ChunkGenerator generator;
    private final net.minecraft.world.level.chunk.ChunkGeneratorStructureState generatorState;
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    /** Stops sending the entity to the players that track it (nothing is sent here). */
    public void removeEntity(net.minecraft.world.entity.Entity entity) {
    }

    /** Starts sending the entity to the players near it (nothing is sent here). */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
    }

    public ServerChunkCache(ServerLevel level) {
        this.chunkMap = new ChunkMap(level);
        this.level = level;
        // The biomes and the terrain are the world's own; nothing else is generated.
        this.generator = new net.minecraft.world.level.chunk.ChunkGenerator(new net.minecraft.world.level.biome.BiomeSource() {
            @Override
            public java.util.Set<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> possibleBiomes() {
                return java.util.Set.of(level.getBiome(net.minecraft.core.BlockPos.ZERO));
            }

            @Override
            public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z,
                    net.minecraft.world.level.biome.Climate.Sampler sampler) {
                // Biome coordinates are quarter blocks.
                return level.getBiome(new net.minecraft.core.BlockPos(x << 2, y << 2, z << 2));
            }
        }, level.getMinY(), level.getHeight(), level);
        this.generatorState = new net.minecraft.world.level.chunk.ChunkGeneratorStructureState(level.getSeed());
    }

    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() {
        return generator;
    }

    public net.minecraft.world.level.chunk.ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    public net.minecraft.world.level.levelgen.RandomState randomState() {
        return randomState;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    /** Runs one waiting chunk task; chunks here are made at once, so none ever wait. */
    public boolean pollTask() {
        return false;
    }

    /** Keeps the chunks around a moving player loaded: every chunk here stays loaded already. */
    public void move(ServerPlayer player) {
    }

    /** A line about the chunk for test messages: whether it is loaded and forced. */
    public String getChunkDebugData(ChunkPos pos) {
        return "loaded=" + (getChunkNow(pos.x(), pos.z()) != null) + " forced=" + forced.contains(pos.pack());
    }

    boolean setForced(int chunkX, int chunkZ, boolean force) {
        long key = ChunkPos.pack(chunkX, chunkZ);
        return force ? forced.add(key) : forced.remove(key);
    }

    public <T> void addTicketWithRadius(TicketType<T> type, ChunkPos pos, int radius) {
    }

    public <T> void removeTicketWithRadius(TicketType<T> type, ChunkPos pos, int radius) {
    }
}
