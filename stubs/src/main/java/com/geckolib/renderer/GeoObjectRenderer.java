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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws any GeckoLib animatable that is not an entity, block or item, where it is asked to. */
public abstract class GeoObjectRenderer<T extends GeoAnimatable, O, R extends GeoRenderState>
        implements GeoRenderer<T, O, R> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, O, R>> renderLayers = new ArrayList<>();

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, O, R>> getRenderLayers() {
        return renderLayers;
    }

    public GeoObjectRenderer<T, O, R> withRenderLayer(GeoRenderLayer<T, O, R> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    public abstract R createRenderState(T animatable, @Nullable O relatedObject);

    /** Builds a render state for the object and runs a whole pass at the pose given. */
    public void performRenderPass(T animatable, @Nullable O relatedObject, PoseStack poseStack,
                                  SubmitNodeCollector renderTasks, CameraRenderState cameraState, int packedLight,
                                  float partialTick) {
        R renderState = this.createRenderState(animatable, relatedObject);
        renderState.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        this.addRenderData(animatable, relatedObject, renderState, partialTick);
        BakedGeoModel baked = this.model.getBakedModel(this.model.getModelResource(renderState));
        // In this stub willRender is always true and the overlay is always NO_OVERLAY, whatever
        // the animatable or the caller's state.
        RenderPassInfo<R> info = new RenderPassInfo<>(this, renderState, poseStack, baked, cameraState, packedLight,
                OverlayTexture.NO_OVERLAY, this.getRenderColor(animatable, relatedObject, partialTick), true);
        poseStack.pushPose();
        this.preRenderPass(info, renderTasks);
        this.adjustRenderPose(info);
        this.submitRenderTasks(info, renderTasks, this.getRenderType(renderState, this.getTextureLocation(renderState)));
        // Layers only add their whole-pass draw here: this pass never calls any layer's
        // addPerBoneRender, nor runControllers or adjustModelBonesForRender.
        for (GeoRenderLayer<T, O, R> layer : this.renderLayers) {
            layer.submitRenderTask(info, renderTasks);
        }
        this.postRenderPass(info, renderTasks);
        poseStack.popPose();
    }
}
