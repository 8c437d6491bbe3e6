/*
 * Draws a block entity through the renderer registered for it. It fills a fresh render state at
 * the current partial tick, forces the given light, and submits the state into the caller's pose
 * stack and the draw's task list.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

final class HeldLids {

    /**
     * One blank camera state, passed to every submit.
     */
    private static final CameraRenderState NO_CAMERA = new CameraRenderState();

    private HeldLids() {}

    static <E extends BlockEntity, S extends BlockEntityRenderState> void render(
            E lid, PoseStack poseStack, AllayDraw draw, int light) {
        @SuppressWarnings("unchecked")
        BlockEntityRenderer<E, S> renderer = (BlockEntityRenderer<E, S>) Minecraft.getInstance()
                .getBlockEntityRenderDispatcher().getRenderer(lid);
        if (renderer == null) return;

        S state = renderer.createRenderState();
        renderer.extractRenderState(lid, state,
                Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false),
                Vec3.ZERO, null);
        // Set after extraction, so the caller's light replaces whatever extraction stored.
        state.lightCoords = light;
        renderer.submit(state, poseStack, draw.tasks(), NO_CAMERA);
    }

}
