/*
 * Draws the flannel texture over the clothed bones listed by `PajamaLayer`, skipping `abdomen`,
 * when `wearsFlannel()` is true and the bone is not hidden. The shape work is left to
 * `PajamaLayer.clothe`, which receives the flannel's cutout buffer and the two fractions
 * `BARE_ARM` and `BARE_BODY`.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws the flannel texture over {@link PajamaLayer}'s clothed bones, except the abdomen, when
 * the allay wears the flannel.
 */
public class FlannelLayer extends AllayLayer {

    private static final Identifier FLANNEL = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/flannel.png");
    /** Values passed to {@link PajamaLayer#clothe} for the arms and for the rest of the body. */
    private static final float BARE_ARM = 9f / 32f;
    /**
     * 9/32 = 0.28125 and 6/32 = 0.1875.
     */
    private static final float BARE_BODY = 6f / 32f;

    public FlannelLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        // Takes the same bones as `PajamaLayer`, abdomen included; the abdomen is dropped in
        // `renderForBone`.
        return PajamaLayer.CLOTHED_BONES.contains(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone,
            RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // Any one of these checks skips the bone: not a clothed bone, the abdomen, no flannel
        // worn, or the bone hidden.
        if (!PajamaLayer.CLOTHED_BONES.contains(bone.name()) || "abdomen".equals(bone.name())
                || !animatable.wearsFlannel() || Bones.hidden(bone)) {
            return;
        }
        PajamaLayer.clothe(poseStack, bone, bufferSource.getBuffer(RenderTypes.entityCutout(FLANNEL)),
                packedLight, BARE_ARM, BARE_BODY);
    }
}
