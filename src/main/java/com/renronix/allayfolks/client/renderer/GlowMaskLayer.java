package com.renronix.allayfolks.client.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws the model a second time, full bright, with its glow mask: the texture's own path with
 * "_glowmask" before ".png". Used by the chest and the door, placed and as items.
 */
public class GlowMaskLayer<T extends GeoAnimatable, O, R extends GeoRenderState> extends GeoRenderLayer<T, O, R> {

    /** Full-bright packed light. */
    private static final int FULL_BRIGHT = 0xF000F0;

    public GlowMaskLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }

    /** The glow mask beside a texture, e.g. allay_chest_red.png gives allay_chest_red_glowmask.png. */
    static Identifier glowMask(Identifier texture) {
        String path = texture.getPath();
        String base = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
        return Identifier.fromNamespaceAndPath(texture.getNamespace(), base + "_glowmask.png");
    }

    @Override
    public void submitRenderTask(RenderPassInfo<R> pass, SubmitNodeCollector tasks) {
        if (!pass.willRender() || pass.model().isMissingno()) return;
        int overlay = pass.packedOverlay();
        // order(1) draws the glow after the model itself.
        tasks.order(1).submitCustomGeometry(pass.poseStack(),
                RenderTypes.eyes(glowMask(getTextureResource(pass.renderState()))), (pose, buffer) -> {
            PoseStack ps = pass.poseStack();
            ps.pushPose();
            ps.last().set(pose);
            pass.renderPosed(() -> pass.model().render(pass, buffer, FULL_BRIGHT, overlay, -1));
            ps.popPose();
        });
    }
}
