// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a block entity with a GeckoLib model, centred in its block, with its layers; its
 * controllers run as its state is taken.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState & GeoRenderState>
        implements BlockEntityRenderer<T, R>, GeoRenderer<T, Void, R> {
    /** The way the block faces, taken from its FACING or HORIZONTAL_FACING property. */
    public static final DataTicket<Direction> DIRECTION_FACING = DataTicket.create("direction_facing", Direction.class);

    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();

    public GeoBlockRenderer(BlockEntityRendererProvider.Context context, GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, Void, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoBlockRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new BlockEntityRenderState();
    }

    @Override
    public void extractRenderState(T blockEntity, R renderState, float partialTick, Vec3 cameraPosition,
                                   @Nullable ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, renderState, partialTick, cameraPosition, breakProgress);
        renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        BlockState block = blockEntity.getBlockState();
        if (block.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            renderState.addGeckolibData(DIRECTION_FACING, block.getValue(BlockStateProperties.HORIZONTAL_FACING));
        } else if (block.hasProperty(BlockStateProperties.FACING)) {
            renderState.addGeckolibData(DIRECTION_FACING, block.getValue(BlockStateProperties.FACING));
        }
        this.runControllers(blockEntity, 0, renderState);
        this.addRenderData(blockEntity, null, renderState, partialTick);
    }

    @Override
    public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
    }

    /** Turns the model to the block's horizontal facing, when its state has one (north is unturned). */
    protected void tryRotateByBlockstate(RenderPassInfo<R> renderPassInfo, PoseStack poseStack) {
        Direction facing = renderPassInfo.getOrDefaultGeckolibData(DIRECTION_FACING, Direction.NORTH);
        // Only horizontal facings turn the model in this stub, by 180 minus the facing's yaw:
        // north 0, south 180, west 90, east -90 degrees. GeckoLib's own block renderer also tips
        // the model about the X axis when the block faces up or down.
        if (facing.getAxis() != Direction.Axis.Y) {
            poseStack.rotateDegrees(Axis.YP, 180.0F - facing.toYRot());
        }
    }

    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
        BakedGeoModel baked = this.model.getBakedModel(this.model.getModelResource(renderState));
        RenderPassInfo<R> info = new RenderPassInfo<>(this, renderState, poseStack, baked, cameraState,
                renderState.lightCoords, OverlayTexture.NO_OVERLAY, -1, true);
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        this.preRenderPass(info, renderTasks);
        this.tryRotateByBlockstate(info, poseStack);
        this.adjustRenderPose(info);
        this.submitRenderTasks(info, renderTasks, this.getRenderType(renderState, this.getTextureLocation(renderState)));
        for (GeoRenderLayer<T, Void, R> layer : this.renderLayers) {
            layer.submitRenderTask(info, renderTasks);
        }
        this.postRenderPass(info, renderTasks);
        poseStack.popPose();
    }
}
