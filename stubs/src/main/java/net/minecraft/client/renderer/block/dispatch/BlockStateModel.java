// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** A block state's model: its parts, which may be picked at random. */
public class BlockStateModel {
    private final List<BlockStateModelPart> parts;

    public BlockStateModel(List<BlockStateModelPart> parts) {
        this.parts = List.copyOf(parts);
    }

    public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        output.addAll(this.parts);
    }
}
