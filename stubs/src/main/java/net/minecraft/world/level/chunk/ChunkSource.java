// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

/** Where a level's chunks come from. */
public abstract class ChunkSource {
    /** The chunk if it is loaded now, else null (nothing is loaded for the asking). */
    @Nullable
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);
}
