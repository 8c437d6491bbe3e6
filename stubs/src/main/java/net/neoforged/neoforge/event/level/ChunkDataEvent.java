// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

/** A chunk's saved data is read or written. */
public abstract class ChunkDataEvent extends ChunkEvent {
    private final SerializableChunkData data;

    protected ChunkDataEvent(ChunkAccess chunk, LevelAccessor level, SerializableChunkData data) {
        super(chunk, level);
        this.data = data;
    }

    public SerializableChunkData getData() {
        return data;
    }

    public static class Load extends ChunkDataEvent {
        public Load(ChunkAccess chunk, LevelAccessor level, SerializableChunkData data) {
            super(chunk, level, data);
        }
    }
}
