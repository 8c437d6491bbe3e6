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
 * Draws a coffee mug in the allay's right hand while she is drinking. The mug follows the arm
 * bone's rotation.
 */
public class MugLayer extends AllayLayer {
    @Override
    protected boolean keepsRealSize() {
        return true;
    }

    private static final Identifier MUG = Identifier.withDefaultNamespace("textures/block/white_terracotta.png");
    private static final Identifier COFFEE = Identifier.withDefaultNamespace("textures/block/brown_concrete.png");

    private static final String ARM_BONE = "right_arm";

    // Sideways offset of the mug from the hand, in sixteenths of a block.
    private static final float MUG_OFFSET = 3.0F;

    /**
     * Baked once when the class loads and shared by every instance of the layer.
     */
    private static final ModelPart CUP = createCup();
    private static final ModelPart DRINK = createDrink();

    public MugLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    /** A little terracotta cup with a handle. */
    private static ModelPart createCup() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("cup", CubeListBuilder.create().addBox(-1.25F, -1.5F, -1.25F, 2.5F, 3.0F, 2.5F), PartPose.ZERO);

        // The handle stands off the wall, so it is built of three boxes: top, outer side and bottom.
        root.addOrReplaceChild("handle_top", CubeListBuilder.create().addBox(1.25F, -0.75F, -0.4F, 0.75F, 0.5F, 0.8F), PartPose.ZERO);
        // The side runs from y -0.75 to 1.0, so it covers the top of the upper box down to the
        // bottom of the lower one. It overlaps both of them on x 1.75 to 2.0.
        root.addOrReplaceChild("handle_side", CubeListBuilder.create().addBox(1.75F, -0.75F, -0.4F, 0.5F, 1.75F, 0.8F), PartPose.ZERO);
        root.addOrReplaceChild("handle_bottom", CubeListBuilder.create().addBox(1.25F, 0.5F, -0.4F, 0.75F, 0.5F, 0.8F), PartPose.ZERO);

        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    /** The coffee, a thin dark slab near the cup's rim. */
    private static ModelPart createDrink() {
        MeshDefinition mesh = new MeshDefinition();
        // The coffee's top at -1.55 lies 0.05 past the cup's rim at -1.5, so after the flip it
        // shows above the rim instead of sharing its plane. At 2 wide it sits inside the 2.5-wide
        // cup.
        mesh.getRoot().addOrReplaceChild("coffee", CubeListBuilder.create().addBox(-1.0F, -1.55F, -1.0F, 2.0F, 0.25F, 2.0F), PartPose.ZERO);

        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String name) {
        return ARM_BONE.equals(name);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType, AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
        // The bone name is checked here as well as in wantsBone. The mug is drawn only while
        // drinking and only when the arm is shown.
        if (!ARM_BONE.equals(bone.name()) || !allay.isDrinking() || Bones.hidden(bone) || Bones.cubes(bone).isEmpty()) return;

        // Bounds of the arm cube, used to find the hand's position.
        GeoCube arm = Bones.cubes(bone).getFirst();
        // Only the bottom of the arm is needed, so no maximum y is tracked.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : arm.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                minY = Math.min(minY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }

        float centreX = (minX + maxX) / 2.0F;
        // The mug goes to the side opposite the sign of the arm's centre. An arm centred at
        // positive x pushes it toward negative x.
        float outward = centreX > 0 ? -1.0F : 1.0F;

        poseStack.pushPose();
        // Vertex positions are in blocks, so 0.0625 lifts the origin one sixteenth above the arm's
        // lowest point.
        poseStack.translate(centreX, minY + 0.0625F, (minZ + maxZ) / 2.0F);
        // Ride the arm's own rotation so the mug holds whatever the animation is doing with it.
        poseStack.rotate(Axis.XP, -Bones.rotX(bone));
        // The order is X, then Y, then Z. Reordering these rotations changes the final pose.
        poseStack.rotate(Axis.YP, -Bones.rotY(bone));
        poseStack.rotate(Axis.ZP, -Bones.rotZ(bone));

        // This comes after the rotations, so the 3/16-block offset runs along the arm's turned x
        // axis.
        poseStack.translate(outward * MUG_OFFSET / 16.0F, 0.0F, 0.0F);
        // Turn the mug around when it sits on the other side of the hand.
        if (outward < 0) poseStack.rotateDegrees(Axis.YP, 180);
        // Flip into the model's upside-down orientation.
        poseStack.scale(-1.0F, -1.0F, 1.0F);

        // The cup and the coffee use different textures, so each one takes its own buffer.
        CUP.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(MUG)), packedLight, OverlayTexture.NO_OVERLAY);
        DRINK.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(COFFEE)), packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
