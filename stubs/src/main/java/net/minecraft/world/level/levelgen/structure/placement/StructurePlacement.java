// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

/** Where a structure set may start its structures. */
public abstract class StructurePlacement {
    /** A placement in its data-pack form, keyed by its type: random_spread or concentric_rings. */
    public static final com.mojang.serialization.Codec<StructurePlacement> CODEC = net.minecraft.resources.Identifier.CODEC
            .dispatch("type", StructurePlacement::type, type -> switch (type.toString()) {
                case "minecraft:random_spread" -> RandomSpreadStructurePlacement.CODEC;
                case "minecraft:concentric_rings" -> com.mojang.serialization.MapCodec.unit(ConcentricRingsStructurePlacement::new);
                default -> throw new IllegalArgumentException("Unknown structure placement type " + type);
            });

    /** The type this placement is written with. */
    protected abstract net.minecraft.resources.Identifier type();

    /** Whether the chunk is one this placement starts a structure in. */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ) {
        return isPlacementChunk(state, chunkX, chunkZ);
    }

    protected abstract boolean isPlacementChunk(ChunkGeneratorStructureState state, int chunkX, int chunkZ);
}
