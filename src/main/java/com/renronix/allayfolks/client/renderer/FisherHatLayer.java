package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Fisherman's hat for allays wearing the fisher hat: the vanilla villager model's {@code head}
 * part, textured with the fisherman profession texture and set on top of the allay's head cube.
 */
public class FisherHatLayer extends AllayLayer {

    private static final Identifier FISHERMAN = Identifier.withDefaultNamespace("textures/entity/villager/profession/fisherman.png");
    private static final String HEAD_BONE = "h_head";

    /**
     * Baked once at 64x64 texture size; rendering the part also draws any children it has.
     */
    private static final ModelPart VILLAGER_HEAD = LayerDefinition.create(VillagerModel.createBodyModel(), 64, 64)
            .bakeRoot().getChild("head");
    /** Top of the villager head box, in pixels. */
    private static final float VILLAGER_HEAD_TOP = -10.0f;
    /** Offset of the hat from the villager head's top, in pixels. */
    private static final float LIFT = 3.0f;

    public FisherHatLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return HEAD_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone,
            RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        if (!HEAD_BONE.equals(bone.name()) || !animatable.wearsFisherHat()) {
            return;
        }
        if (Bones.cubes(bone).isEmpty()) {
            return;
        }

        // Bounds of the head cube: centered in x and z, sitting on its top face.
        var head = NightcapLayer.headCube(bone);
        // Start bounds at the opposite extremes so the first vertex replaces each one.
        float headMinX = Float.MAX_VALUE;
        float headMaxX = -Float.MAX_VALUE;
        float headMaxY = -Float.MAX_VALUE;
        float headMinZ = Float.MAX_VALUE;
        float headMaxZ = -Float.MAX_VALUE;
        for (var quad : head.quads()) {
            // Null quads are skipped; only present faces contribute vertices.
            if (quad == null) {
                continue;
            }
            for (var vertex : quad.vertices()) {
                headMinX = Math.min(headMinX, vertex.posX());
                headMaxX = Math.max(headMaxX, vertex.posX());
                headMaxY = Math.max(headMaxY, vertex.posY());
                headMinZ = Math.min(headMinZ, vertex.posZ());
                headMaxZ = Math.max(headMaxZ, vertex.posZ());
            }
        }
        var hatPart = VILLAGER_HEAD;
        // Push and pop keep this translate and flip out of the pose used by other layers.
        poseStack.pushPose();
        poseStack.translate((headMinX + headMaxX) / 2f, headMaxY, (headMinZ + headMaxZ) / 2f);
        // The flip is a 180-degree turn about Z, which keeps winding. After it, the shift of (10 -
        // 3) / 16 = 0.4375 puts the villager head's top face 3/16 above the allay's head top.
        poseStack.scale(-1f, -1f, 1f);
        // Pixels to blocks: 16 pixels per block.
        poseStack.translate(0f, (-VILLAGER_HEAD_TOP - LIFT) / 16f, 0f);
        // The fisherman profession texture is applied to the villager head part.
        hatPart.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(FISHERMAN)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
