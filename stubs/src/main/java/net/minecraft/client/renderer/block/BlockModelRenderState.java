// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.level.block.state.BlockState;

/** A block state as resolved for drawing as a lone model. */
public class BlockModelRenderState {
    @Nullable
    BlockState blockState;

    /** True when there is nothing to draw: no block, or air. */
    public boolean isEmpty() {
        return this.blockState == null || this.blockState.isAir();
    }

    /** Submits the block's model (drawing does nothing here). */
    public void submit(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, int packedOverlay,
                       int outlineColor) {
    }
}
