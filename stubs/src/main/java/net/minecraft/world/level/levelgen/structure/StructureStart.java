// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.level.ChunkPos;

/** A generated structure in the world: what it is, the chunk it started in and its pieces. */
public class StructureStart {
    /** No structure. */
    public static final StructureStart INVALID_START = new StructureStart();

    @Nullable
    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;
    private int references;
    @Nullable
    private BoundingBox cachedBoundingBox;

    private StructureStart() {
        this(null, new ChunkPos(0, 0), 0, List.of());
    }

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    /** The box around every piece. */
    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            BoundingBox box = null;
            for (StructurePiece piece : pieces) {
                box = box == null ? piece.getBoundingBox().moved(0, 0, 0) : box.encapsulate(piece.getBoundingBox());
            }
            // With no pieces this gives the chunk's columns at y 0, where Minecraft throws;
            // Minecraft also lets the structure widen the box, which is skipped here.
            cachedBoundingBox = box != null ? box : new BoundingBox(chunkPos.getMinBlockX(), 0, chunkPos.getMinBlockZ(),
                    chunkPos.getMaxBlockX(), 0, chunkPos.getMaxBlockZ());
        }
        return cachedBoundingBox;
    }

    public boolean isValid() {
        return this != INVALID_START && !pieces.isEmpty();
    }
}
