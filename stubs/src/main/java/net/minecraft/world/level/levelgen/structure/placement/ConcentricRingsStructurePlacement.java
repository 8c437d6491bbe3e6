// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Starts on rings around the world origin (strongholds); the stand-in world has no rings worked out. */
public class ConcentricRingsStructurePlacement extends StructurePlacement {
    @Override
    protected net.minecraft.resources.Identifier type() {
        return net.minecraft.resources.Identifier.withDefaultNamespace("concentric_rings");
    }

    @Override
    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return false;
    }
}
