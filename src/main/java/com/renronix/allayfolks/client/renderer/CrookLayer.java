package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * The shepherd's crook, carried on the left arm while herding: the held shepherd tool, drawn at
 * the arm like the watering can.
 */
public class CrookLayer extends AllayLayer {

    private static final String ARM_BONE = "left_arm";

    public CrookLayer(ModAllayRenderer renderer) {
        super(renderer);
    }

    @Override
    protected boolean keepsRealSize() {
        return true;
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return ARM_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
            AllayDraw draw, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!ARM_BONE.equals(bone.name()) || !allay.showsCrook() || Bones.hidden(bone)) return;
        poseStack.pushPose();
        // From the shoulder pivot down to the fist, in block units.
        poseStack.translate(bone.pivotX() / 16.0F, (bone.pivotY() - 6.0F) / 16.0F, bone.pivotZ() / 16.0F);
        draw.item(allay.getMainHandItem(), ItemDisplayContext.THIRD_PERSON_LEFT_HAND, poseStack, packedLight,
                allay, allay.level(), allay.getId());
        poseStack.popPose();
    }
}
