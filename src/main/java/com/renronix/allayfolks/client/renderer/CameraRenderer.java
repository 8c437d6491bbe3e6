/*
 * Draws the tripod camera with a GeckoLib block model. addRenderData copies three angles into
 * State: the facing's yaw, and the drawn aim's yaw and pitch, taken from array slots 0 and 1.
 * tryRotateByBlockstate turns the whole model from the facing yaw. adjustModelBonesForRender
 * converts the aim angles from degrees to radians and adds them to the head bone's own rotation.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoBlockRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.block.CameraBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.resources.Identifier;

/**
 * The camera on its tripod: turned to the block's facing, with the head turned and tilted to the
 * eased aim ({@link CameraBlockEntity#drawnAim}).
 */
public class CameraRenderer extends GeoBlockRenderer<CameraBlockEntity, CameraRenderer.State> {

    public static final Identifier MODEL = Identifier.fromNamespaceAndPath("allayfolks", "camera");

    public static class State extends BlockEntityRenderState {
        float facingYaw;
        float yaw;
        float pitch;
    }

    public CameraRenderer(BlockEntityRendererProvider.Context context) {
        super(context, new DefaultedBlockGeoModel<>(MODEL));
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void addRenderData(CameraBlockEntity camera, @Nullable Void relatedObject, State state, float partialTick) {
        float[] aim = camera.drawnAim();
        state.facingYaw = camera.facing().toYRot();
        state.yaw = aim[0];
        state.pitch = aim[1];
    }

    @Override
    protected void tryRotateByBlockstate(RenderPassInfo<State> info, PoseStack poseStack) {
        // Overrides the blockstate-based turn with the stored facing yaw. A facing yaw of 90 turns
        // the model 90 degrees; a facing yaw of 0 turns it 180.
        poseStack.rotateDegrees(Axis.YP, 180.0F - info.renderState().facingYaw);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<State> info, BoneSnapshots snapshots) {
        // The head turns left of its facing for a positive yaw and tilts up for a positive pitch.
        snapshots.get("head").ifPresent(head -> {
            // The yaw is subtracted here and the pitch is added below, on top of the bone's
            // current rotation. For an aim of {30, 10}, about 0.524 radians come off Y and about
            // 0.175 are added to X.
            head.setRotY(head.getRotY() - (float) Math.toRadians(info.renderState().yaw));
            head.setRotX(head.getRotX() + (float) Math.toRadians(info.renderState().pitch));
        });
    }
}
