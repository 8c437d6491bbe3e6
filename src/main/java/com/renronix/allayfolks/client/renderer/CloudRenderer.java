package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.block.CloudBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A cloud block: the rounded {@link CloudMesh} shell for its joined sides, in the upper or lower
 * half of its space, swelling in when new and fading out as it decays.
 */
public class CloudRenderer implements BlockEntityRenderer<CloudBlockEntity, CloudRenderer.State> {

    public CloudRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static class State extends BlockEntityRenderState {
        int joined;
        boolean upper;
        float alpha;
        float grow;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CloudBlockEntity cloud, State state, float partialTick, Vec3 cameraPosition,
            @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(cloud, state, partialTick, cameraPosition, breakProgress);
        BlockState block = cloud.getBlockState();
        state.joined = joined(cloud.getLevel(), cloud, block);
        state.upper = block.getValue(CloudBlock.UPPER);
        state.alpha = cloud.visible(partialTick);
        state.grow = cloud.grow(partialTick);
    }

    /** The neighbour mask: a bit per joined side, and a bit per corner that needs an inside fold. */
    private static int joined(@Nullable Level level, CloudBlockEntity cloud, BlockState block) {
        int mask = 0;
        for (Direction side : Direction.values()) {
            if (block.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(side))) mask |= CloudMesh.bit(side);
        }
        for (int corner = 0; corner < 4; corner++) {
            Direction[] sides = CloudMesh.cornerSides(corner);
            if ((mask & CloudMesh.bit(sides[0])) == 0 || (mask & CloudMesh.bit(sides[1])) == 0) continue;
            // Both sides join, but no cloud fills the diagonal: the shell folds inward there.
            if (level != null && !(level.getBlockState(cloud.getBlockPos().relative(sides[0]).relative(sides[1]))
                    .getBlock() instanceof CloudBlock)) {
                mask |= CloudMesh.insideCornerBit(corner);
            }
        }
        return mask;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector tasks, CameraRenderState camera) {
        if (state.alpha <= 0F) return;
        CloudMesh mesh = CloudMesh.of(state.joined);
        int alpha = Math.round(state.alpha * 255F);
        poseStack.pushPose();
        // The shell fills half a block; it swells about the centre of that half.
        poseStack.translate(0.5F, state.upper ? 0.75F : 0.25F, 0.5F);
        poseStack.scale(state.grow, state.grow * 0.5F, state.grow);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        tasks.submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, buffer) -> {
            for (float[][] quad : mesh.quads) {
                for (float[] v : quad) {
                    // {x, y, z, nx, ny, nz, r, g, b, a}
                    buffer.addVertex(pose, v[0], v[1], v[2])
                            .setColor((int) v[6], (int) v[7], (int) v[8], Math.round(alpha * v[9]))
                            .setNormal(pose, v[3], v[4], v[5]);
                }
            }
        });
        poseStack.popPose();
    }
}
