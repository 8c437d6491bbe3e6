/*
 * Draws a straw hat with a red wool band on top of an allay's head whenever `wearsFarmerHat()` is
 * true. Two baked model parts are built once when the class loads: the straw crown and brim, and
 * the band. `renderForBone` acts only on the `h_head` bone. It scans the head cube's vertices for
 * its x/z centre and top, moves the pose there, flips X and Y, and draws both parts in one
 * push/pop pair.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Straw hat with a red band, drawn on top of the head cube when the allay wears the farmer hat.
 */
public class FarmerHatLayer extends AllayLayer {

    /**
     * Both textures are vanilla block textures, so the hat needs no texture of its own.
     */
    private static final Identifier STRAW = Identifier.withDefaultNamespace("textures/block/hay_block_top.png");
    private static final Identifier RED_WOOL = Identifier.withDefaultNamespace("textures/block/red_wool.png");
    /**
     * Must match the head bone's name in the allay's GeckoLib model, or the hat is never drawn.
     */
    private static final String HEAD_BONE = "h_head";

    /** Crown and brim, textured with straw, and the band, textured with red wool. */
    private static final ModelPart STRAW_PARTS = createStraw();
    /**
     * The band box is 9.5 wide against the crown's 9 and spans y -1.25 to 0, so after the Y flip
     * it wraps the crown's lower sides just outside their faces.
     */
    private static final ModelPart BAND = createBand();

    public FarmerHatLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    /**
     * Box sizes are in pixels (1/16 block). No texOffs is set, so every box maps from UV origin
     * 0,0 on a 16x16 texture. After the Y flip in `renderForBone`, y 0 to 1 puts the brim one
     * pixel below the head's top face. The crown rises 3 pixels above it, and `crown_top` adds one
     * more, inset by a pixel on each side.
     */
    private static ModelPart createStraw() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("crown",
                CubeListBuilder.create().addBox(-4.5f, -3.0f, -4.5f, 9.0f, 4.0f, 9.0f),
                PartPose.ZERO);
        root.addOrReplaceChild("crown_top",
                CubeListBuilder.create().addBox(-3.5f, -4.0f, -3.5f, 7.0f, 1.0f, 7.0f),
                PartPose.ZERO);
        root.addOrReplaceChild("brim",
                CubeListBuilder.create().addBox(-7.0f, 0.0f, -7.0f, 14.0f, 1.0f, 14.0f),
                PartPose.ZERO);
        // The baked root renders all three children in one call.
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    private static ModelPart createBand() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("band",
                CubeListBuilder.create().addBox(-4.75f, -1.25f, -4.75f, 9.5f, 1.25f, 9.5f),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String boneName) {
        // Limits this layer to the head bone, so `renderForBone` is only asked about that bone.
        return HEAD_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay animatable, GeoBone bone,
            RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer,
            float partialTick, int packedLight, int packedOverlay) {
        // The bone name is checked again here, so a call for any other bone draws nothing.
        if (!HEAD_BONE.equals(bone.name()) || !animatable.wearsFarmerHat()) {
            return;
        }
        // Bones without cubes are skipped before `NightcapLayer.headCube` is asked for one.
        if (Bones.cubes(bone).isEmpty()) {
            return;
        }

        // Bounds of the head cube: centered in x and z, sitting on its top face.
        var head = NightcapLayer.headCube(bone);
        // The extremes start at the opposite infinity so the first vertex replaces each of them.
        float headMinX = Float.MAX_VALUE;
        float headMaxX = -Float.MAX_VALUE;
        float headMaxY = -Float.MAX_VALUE;
        float headMinZ = Float.MAX_VALUE;
        float headMaxZ = -Float.MAX_VALUE;
        for (var quad : head.quads()) {
            // Null quad slots are skipped; only real vertices count towards the bounds.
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
        poseStack.pushPose();
        // Centres on x/z and sits on the top face. For example, x from -0.25 to 0.25 and z from
        // -0.25 to 0.25 with top 0.5 gives a translate of (0, 0.5, 0).
        poseStack.translate((headMinX + headMaxX) / 2f, headMaxY, (headMinZ + headMaxZ) / 2f);
        // Model parts are built with negative Y pointing up, as vanilla entity models are.
        // Flipping Y makes the crown rise from the head instead of hanging below it, and flipping
        // X keeps the handedness consistent.
        poseStack.scale(-1f, -1f, 1f);
        STRAW_PARTS.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(STRAW)),
                packedLight, OverlayTexture.NO_OVERLAY);
        BAND.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(RED_WOOL)),
                packedLight, OverlayTexture.NO_OVERLAY);
        // Popping restores the bone's pose for any later layer drawing on the same bone.
        poseStack.popPose();
    }
}
