// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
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
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

/**
 * Draws an entity with a GeckoLib model, scaled, turned to its body yaw, with its layers; its
 * controllers run as its state is taken.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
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

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        return this.withScale(scale, scale);
    }

    public GeoEntityRenderer<T, R> withScale(float width, float height) {
        this.scaleWidth = width;
        this.scaleHeight = height;
        return this;
    }

    @SuppressWarnings("unchecked")
    public R createRenderState(T animatable, @Nullable Void relatedObject) {
        return (R) new EntityRenderState();
    }

    @Override
    public R createRenderState() {
        return this.createRenderState(null, null);
    }

    @Override
    public void extractRenderState(T entity, R renderState, float partialTick) {
        super.extractRenderState(entity, renderState, partialTick);
        renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        this.runControllers(entity, entity.getId(), renderState);
        this.addRenderData(entity, null, renderState, partialTick);
    }

    @Override
    public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
    }

    /** Turns the model to the entity's body yaw. */
    protected void applyRotations(RenderPassInfo<R> renderPassInfo, PoseStack poseStack, float nativeScale) {
        // Nothing in this stub stores ENTITY_BODY_YAW: extractRenderState adds only PARTIAL_TICK
        // and addRenderData is empty. So unless a subclass adds it, the yaw is 0 and the model is
        // turned a fixed 180 degrees. GeckoLib itself stores the entity's body yaw when it takes
        // the render state.
        float yaw = renderPassInfo.renderState().getOrDefaultGeckolibData(DataTickets.ENTITY_BODY_YAW, 0.0F);
        poseStack.rotateDegrees(Axis.YP, 180.0F - yaw);
    }

    @Override
    public void submit(R renderState, PoseStack poseStack, SubmitNodeCollector renderTasks, CameraRenderState cameraState) {
        BakedGeoModel baked = this.model.getBakedModel(this.model.getModelResource(renderState));
        RenderPassInfo<R> info = new RenderPassInfo<>(this, renderState, poseStack, baked, cameraState,
                renderState.lightCoords, OverlayTexture.NO_OVERLAY, -1, true);
        poseStack.pushPose();
        this.preRenderPass(info, renderTasks);
        this.applyRotations(info, poseStack, 1.0F);
        poseStack.scale(this.scaleWidth, this.scaleHeight, this.scaleWidth);
        this.adjustRenderPose(info);
        this.submitRenderTasks(info, renderTasks, this.getRenderType(renderState, this.getTextureLocation(renderState)));
        for (GeoRenderLayer<T, Void, R> layer : this.renderLayers) {
            layer.submitRenderTask(info, renderTasks);
        }
        this.postRenderPass(info, renderTasks);
        poseStack.popPose();
        super.submit(renderState, poseStack, renderTasks, cameraState);
    }
}
