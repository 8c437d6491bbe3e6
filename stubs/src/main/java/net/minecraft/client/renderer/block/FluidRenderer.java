// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Function;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Builds the surface geometry of fluid blocks (nothing is built in the stand-in). */
public class FluidRenderer {
    private final FluidStateModelSet models;

    public FluidRenderer(FluidStateModelSet models) {
        this.models = models;
    }

    public void tesselate(Level level, BlockPos pos, Function<RenderType, VertexConsumer> buffers, BlockState blockState,
                          FluidState fluidState) {
    }
}
