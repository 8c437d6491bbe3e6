// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/** The baked block, fluid and item models. */
public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
    private final FluidStateModelSet fluidStateModels = new FluidStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModels;
    }
}
