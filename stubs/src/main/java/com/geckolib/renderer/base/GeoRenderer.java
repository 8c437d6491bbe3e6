// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * What every GeckoLib renderer does: turn an animatable (with an optional related object) into a
 * render state, then draw its model in a render pass that its layers join.
 */
public interface GeoRenderer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    GeoModel<T> getGeoModel();

    List<GeoRenderLayer<T, O, R>> getRenderLayers();

    void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick);

    /** Runs the controllers of the animatable's manager for this frame, with this renderer's model. */
    default void runControllers(T animatable, long instanceId, R renderState) {
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animatable, renderState, manager, getGeoModel());
        }
    }

    default Identifier getTextureLocation(R renderState) {
        return getGeoModel().getTextureResource(renderState);
    }

    @Nullable
    default RenderType getRenderType(R renderState, Identifier texture) {
        return RenderTypes.entityCutout(texture);
    }

    default int getRenderColor(T animatable, @Nullable O relatedObject, float partialTick) {
        return -1;
    }

    default void adjustRenderPose(RenderPassInfo<R> renderPassInfo) {
    }

    default void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {
    }

    default void preRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }

    /** Submits the model's geometry (drawing does nothing here). */
    default void submitRenderTasks(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks,
                                   @Nullable RenderType renderType) {
    }

    default void submitMissingModelRender(RenderPassInfo<R> renderPassInfo, OrderedSubmitNodeCollector renderTasks) {
    }

    default void postRenderPass(RenderPassInfo<R> renderPassInfo, SubmitNodeCollector renderTasks) {
    }
}
