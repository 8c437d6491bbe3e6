// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import java.util.Map;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The structures standing in a world: a stand-in world generates none, so none are found. */
public class StructureManager {
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> structures) {
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> structures) {
        return StructureStart.INVALID_START;
    }

    public StructureStart getStructureAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }

    public Map<Structure, LongSet> getAllStructuresAt(BlockPos pos) {
        return Map.of();
    }

    public StructureStart getStartForStructure(Structure structure, net.minecraft.world.level.chunk.ChunkAccess chunk) {
        StructureStart start = chunk.getStartForStructure(structure);
        return start == null ? StructureStart.INVALID_START : start;
    }

    /** Whether the chunk holds a start of the structure: never, as a stand-in world generates none. */
    public net.minecraft.world.level.levelgen.structure.StructureCheckResult checkStructurePresence(ChunkPos chunk,
            Structure structure, net.minecraft.world.level.levelgen.structure.placement.StructurePlacement placement,
            boolean skipKnown) {
        return net.minecraft.world.level.levelgen.structure.StructureCheckResult.START_NOT_PRESENT;
    }
}
