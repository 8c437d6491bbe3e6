// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Everything one render pass of a GeckoLib model works with. */
public class RenderPassInfo<R extends GeoRenderState> {
    private final GeoRenderer<?, ?, R> renderer;
    private final R renderState;
    private final PoseStack poseStack;
    private final BakedGeoModel model;
    private final CameraRenderState cameraState;
    private final int packedLight;
    private final int packedOverlay;
    private final int renderColor;
    private final boolean willRender;
    /**
     * No method of this stub adds to or reads this list, so a BoneUpdater is never run.
     */
    private final List<BoneUpdater<R>> boneUpdaters = new ArrayList<>();

    public RenderPassInfo(GeoRenderer<?, ?, R> renderer, R renderState, PoseStack poseStack, BakedGeoModel model,
                          CameraRenderState cameraState, int packedLight, int packedOverlay, int renderColor,
                          boolean willRender) {
        this.renderer = renderer;
        this.renderState = renderState;
        this.poseStack = poseStack;
        this.model = model;
        this.cameraState = cameraState;
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
        this.renderColor = renderColor;
        this.willRender = willRender;
    }

    public GeoRenderer<?, ?, R> renderer() {
        return renderer;
    }

    public R renderState() {
        return renderState;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public BakedGeoModel model() {
        return model;
    }

    public CameraRenderState cameraState() {
        return cameraState;
    }

    public <D> D getOrDefaultGeckolibData(com.geckolib.constant.dataticket.DataTicket<D> ticket, D fallback) {
        return renderState.getOrDefaultGeckolibData(ticket, fallback);
    }

    public int packedLight() {
        return packedLight;
    }

    public int packedOverlay() {
        return packedOverlay;
    }

    public int renderColor() {
        return renderColor;
    }

    public boolean willRender() {
        return willRender;
    }

    /** Runs {@code draw} with the model posed for this pass. */
    public void renderPosed(Runnable draw) {
        // In this stub the draw runs at once, with no posing step before it.
        draw.run();
    }

    /** Moves something (such as a vanilla model part) to follow the posed bones. */
    @FunctionalInterface
    public interface BoneUpdater<R extends GeoRenderState> {
        void run(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots);
    }
}
