package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The death robe: a dark cloth over every clothed bone. The wings and orbit are left off the
 * model under it (see ModAllayRenderer); the bone wings and soul lantern go with it.
 */
public class DeathRobeLayer extends AllayLayer {

    private static final Identifier ROBE =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/death_robe.png");

    public DeathRobeLayer(ModAllayRenderer renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return PajamaLayer.CLOTHED_BONES.contains(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
            AllayDraw draw, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!PajamaLayer.CLOTHED_BONES.contains(bone.name()) || !allay.wearsDeathRobe() || Bones.hidden(bone)) return;
        // Full length: nothing is left bare under the robe.
        PajamaLayer.clothe(poseStack, bone, draw.getBuffer(RenderTypes.entityCutout(ROBE)), packedLight, 0.0F, 0.0F);
    }
}
