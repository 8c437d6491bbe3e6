// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.LevelChunk;

/** The chunks the client has been sent. */
public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ClientLevel level;

    ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    /** The chunk, or null when the client doesn't have it; the client never loads chunks itself. */
    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return level.hasChunk(chunkX, chunkZ) ? level.getChunk(chunkX, chunkZ) : null;
    }

    @Override
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, false);
    }
}
