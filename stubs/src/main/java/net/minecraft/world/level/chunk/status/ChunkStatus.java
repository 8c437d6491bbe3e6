// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk.status;

/** How far a chunk is generated. A stand-in world's chunks are always whole. */
public final class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
