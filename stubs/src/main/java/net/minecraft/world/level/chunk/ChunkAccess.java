// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/** A 16-wide column of the world, carrying attachments. */
public abstract class ChunkAccess implements BlockGetter, IAttachmentHolder {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /** The block entities standing in this chunk, by position. */
    public abstract Map<BlockPos, BlockEntity> getBlockEntities();

    public void markUnsaved() {
        unsaved = true;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    /** The structures starting in this chunk: none in a stand-in world. */
    public Map<net.minecraft.world.level.levelgen.structure.Structure, net.minecraft.world.level.levelgen.structure.StructureStart> getAllStarts() {
        return Map.of();
    }

    @javax.annotation.Nullable
    public net.minecraft.world.level.levelgen.structure.StructureStart getStartForStructure(
            net.minecraft.world.level.levelgen.structure.Structure structure) {
        return null;
    }

    /** The chunks holding starts of this structure that reach into this one. */
    public it.unimi.dsi.fastutil.longs.LongSet getReferencesForStructure(net.minecraft.world.level.levelgen.structure.Structure structure) {
        return it.unimi.dsi.fastutil.longs.LongSets.EMPTY_SET;
    }

    public int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }
}
