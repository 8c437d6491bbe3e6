/*
 * Draws a chef's hat on the head bone of an allay that wears one. The hat is a four-box vanilla
 * model part baked once into a static field. Each draw measures the head cube's bounds, moves to
 * the centre of its top face, applies the renderer's optional shared toque transform, then flips x
 * and y so the part stands upright above the head.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.GeoRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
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
 * The chef's hat, a baked model part drawn on top of the head bone's head cube,
 * with an optional extra transform from the renderer.
 */
public class ChefHatLayer extends AllayLayer {

    private static final Identifier HAT = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/chef_hat.png");
    private static final String HEAD_BONE = "h_head";

    /** Band, body, puff and crown. */
    private static final ModelPart HAT_PARTS = createHat();

    public ChefHatLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    /**
     * Boxes stack towards negative Y: the band spans -0.5 to 3, so after the flip it sinks three
     * units into the head, with body, puff and crown rising above it and the puff wider than the
     * rest.
     */
    private static ModelPart createHat() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("band", CubeListBuilder.create()
                .addBox(-4.5F, -0.5F, -4.5F, 9.0F, 3.5F, 9.0F), PartPose.ZERO);
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .addBox(-4.0F, -4.5F, -4.0F, 8.0F, 4.0F, 8.0F), PartPose.ZERO);
        root.addOrReplaceChild("puff", CubeListBuilder.create()
                .addBox(-5.0F, -7.5F, -5.0F, 10.0F, 3.0F, 10.0F), PartPose.ZERO);
        root.addOrReplaceChild("crown", CubeListBuilder.create()
                .addBox(-4.0F, -8.5F, -4.0F, 8.0F, 1.0F, 8.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return HEAD_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
                              AllayDraw bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // A bone with no cubes is skipped before the head cube is looked up.
        if (!HEAD_BONE.equals(bone.name()) || !allay.wearsChefHat() || Bones.cubes(bone).isEmpty()) return;

        GeoCube head = NightcapLayer.headCube(bone);
        // Only the top of the head matters vertically, so no minimum Y is tracked.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE,
                minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : head.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                maxY = Math.max(maxY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }

        poseStack.pushPose();
        // Centre on the top face of the head cube.
        poseStack.translate((minX + maxX) / 2.0F, maxY, (minZ + maxZ) / 2.0F);
        // Optional offset, rotation and scale set by the renderer.
        float[] toque = ModAllayRenderer.toque;
        if (toque != null) {
            poseStack.translate(-toque[0] / 16.0F, toque[1] / 16.0F, toque[2] / 16.0F);
            // Zero angles are skipped; because the X rotation is applied last, it is the first to
            // act on the hat's vertices.
            if (toque[5] != 0.0F) poseStack.rotate(Axis.ZP, toque[5]);
            if (toque[4] != 0.0F) poseStack.rotate(Axis.YP, toque[4]);
            if (toque[3] != 0.0F) poseStack.rotate(Axis.XP, toque[3]);
            poseStack.scale(toque[6], toque[7], toque[8]);
        }
        // The model part is built with negative Y up; mirror x and y to stand it upright.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // The part has no animation, so it draws in its baked pose; the surrounding push and pop
        // keep these transforms off later layers.
        HAT_PARTS.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(HAT)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
