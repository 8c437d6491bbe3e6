/*
 * When the allay wears the death robe, this layer draws its two wing bones again with the undead
 * texture. It does so through the allay renderer's plain-cube drawing into a cutout buffer, using
 * the light and overlay it is given.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Draws the wing bones with the undead texture while the allay wears the death robe.
 * Bones are matched by name.
 */
public class BoneWingsLayer extends AllayLayer {

    private static final Identifier UNDEAD = Identifier.fromNamespaceAndPath(
            "allayfolks",
            "textures/entity/allay/undead.png");

    private final ModAllayRenderer allayRenderer;


    public BoneWingsLayer(ModAllayRenderer allayRenderer) {
        super(allayRenderer);
        this.allayRenderer = allayRenderer;
    }

    /**
     * This test and wantsBone check the same two bone names, so a renamed wing bone must be
     * changed in both places.
     */
    static boolean isWing(GeoBone bone) {
        return "left_wing".equals(bone.name()) || "right_wing".equals(bone.name());
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return "left_wing".equals(boneName) || "right_wing".equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // A wing hidden by its current animation frame is skipped, so the undead texture never
        // shows it.
        if (isWing(bone) && allay.wearsDeathRobe() && !Bones.hidden(bone)) {
            // The incoming buffer is ignored. A cutout buffer for the undead texture replaces the
            // layer's render type.
            allayRenderer.renderPlainCubes(poseStack, bone,
                    bufferSource.getBuffer(RenderTypes.entityCutout(UNDEAD)), packedLight, packedOverlay);
        }
    }
}
