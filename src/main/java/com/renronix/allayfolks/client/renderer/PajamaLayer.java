package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * The pyjamas: wool in the variant's pyjama colour over the clothed bones while the allay is in
 * sleepwear. The other clothes reuse {@link #clothe} and {@link #renderBox}.
 */
public class PajamaLayer extends AllayLayer {

    /** The bones clothes cover. */
    public static final Set<String> CLOTHED_BONES = Set.of("body", "abdomen", "right_arm", "left_arm");

    /** Clothes stand 1/64 block off the skin, so their faces never meet the body's. */
    private static final float OFF = 1.0F / 64.0F;

    public PajamaLayer(ModAllayRenderer renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return CLOTHED_BONES.contains(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
            AllayDraw draw, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        if (!CLOTHED_BONES.contains(bone.name()) || !allay.isInSleepwear() || Bones.hidden(bone)) return;
        clothe(poseStack, bone, draw.getBuffer(RenderTypes.entityCutout(SleepwearColors.pajamas(allay))),
                packedLight, 0.0F, 0.0F);
    }

    /**
     * Covers each cube of the bone with a box of cloth. The lowest {@code bareArm} of an arm and
     * the lowest {@code bareBody} of the body (block units) are left bare.
     */
    public static void clothe(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int light,
            float bareArm, float bareBody) {
        PoseStack.Pose pose = poseStack.last();
        for (GeoCube cube : Bones.cubes(bone)) {
            float loX = Float.MAX_VALUE, loY = Float.MAX_VALUE, loZ = Float.MAX_VALUE;
            float hiX = -Float.MAX_VALUE, hiY = -Float.MAX_VALUE, hiZ = -Float.MAX_VALUE;
            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                for (GeoVertex vertex : quad.vertices()) {
                    loX = Math.min(loX, vertex.posX());
                    loY = Math.min(loY, vertex.posY());
                    loZ = Math.min(loZ, vertex.posZ());
                    hiX = Math.max(hiX, vertex.posX());
                    hiY = Math.max(hiY, vertex.posY());
                    hiZ = Math.max(hiZ, vertex.posZ());
                }
            }
            // A cube with no vertices, or one shorter than its bare part, gets no cloth.
            float bottom = bareArm + bareBody > 0.0F ? loY + bareArm + bareBody : loY - OFF;
            if (loX > hiX || bottom >= hiY) continue;
            renderBox(buffer, pose, loX - OFF, bottom, loZ - OFF, hiX + OFF, hiY + OFF, hiZ + OFF, light);
        }
    }

    /** A box from (x0, y0, z0) to (x1, y1, z1) with the whole texture on each of its six faces. */
    public static void renderBox(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0,
            float x1, float y1, float z1, int light) {
        quad(buffer, pose, light, 0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(buffer, pose, light, 0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(buffer, pose, light, -1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(buffer, pose, light, 1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        quad(buffer, pose, light, 0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        quad(buffer, pose, light, 0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, int light, float nx, float ny, float nz,
            float... corners) {
        // Corners run bottom-left, bottom-right, top-right, top-left, so the UVs follow that order.
        float[] us = {0.0F, 1.0F, 1.0F, 0.0F};
        float[] vs = {1.0F, 1.0F, 0.0F, 0.0F};
        for (int i = 0; i < 4; i++) {
            buffer.addVertex(pose, corners[i * 3], corners[i * 3 + 1], corners[i * 3 + 2])
                    .setColor(1.0F, 1.0F, 1.0F, 1.0F)
                    .setUv(us[i], vs[i])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
    }
}
