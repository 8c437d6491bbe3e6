/*
 * Draws a fur hat on the allay's head bone whenever the allay wears the trapper hat. The crown,
 * trim and tail are vanilla ModelParts baked once at class load. At render time the head cube's
 * vertex bounds give an anchor at the top of the head, centred in X and Z. Each part is drawn
 * there with its own texture in a cutout buffer, inside one push/pop so the pose is unchanged
 * afterwards.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.GeoQuad;
import com.geckolib.cache.model.GeoVertex;
import com.geckolib.cache.model.cuboid.GeoCube;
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
 * Draws the trapper hat over the allay's head bone — crown, trim, and a
 * beaver tail at the back — sized off the head's own geometry.
 */
public class TrapperHatLayer extends AllayLayer {

    private static final Identifier FUR = texture("trapper_fur");
    private static final Identifier LIGHT_FUR = texture("trapper_fur_light");
    private static final Identifier TAIL = texture("beaver_tail");
    private static final String HEAD_BONE = "h_head";

    /**
     * These are static, so every TrapperHatLayer shares one baked copy; box coordinates are in
     * model pixels, so the 9-wide crown is 9/16 of a block.
     */
    private static final ModelPart CROWN = createCrown();
    private static final ModelPart TRIM = createTrim();
    private static final ModelPart BEAVER_TAIL = createTail();

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/" + name + ".png");
    }

    public TrapperHatLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    /** Parts are baked on 16x16 texture sheets. */
    private static ModelPart createCrown() {
        // crown_top sits directly on the crown (y -3.5 to -2.5 above -2.5 to 1); after the Y flip
        // at render time, negative y ends up above the head's top.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("crown", CubeListBuilder.create()
                .addBox(-4.5f, -2.5f, -4.5f, 9f, 3.5f, 9f), PartPose.ZERO);
        root.addOrReplaceChild("crown_top", CubeListBuilder.create()
                .addBox(-3.5f, -3.5f, -3.5f, 7f, 1f, 7f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    private static ModelPart createTrim() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The side and back flaps start at y 1.5, below the band's top, so after the flip they
        // hang down past the top of the head.
        root.addOrReplaceChild("band", CubeListBuilder.create()
                .addBox(-5f, -0.5f, -5f, 10f, 2f, 10f), PartPose.ZERO);
        root.addOrReplaceChild("front_flap", CubeListBuilder.create()
                .addBox(-4f, -2.5f, -6f, 8f, 3.5f, 1f), PartPose.ZERO);
        root.addOrReplaceChild("left_flap", CubeListBuilder.create()
                .addBox(4.25f, 1.5f, -2.5f, 1f, 5f, 5f), PartPose.ZERO);
        root.addOrReplaceChild("right_flap", CubeListBuilder.create()
                .addBox(-5.25f, 1.5f, -2.5f, 1f, 5f, 5f), PartPose.ZERO);
        root.addOrReplaceChild("back_flap", CubeListBuilder.create()
                .addBox(-4f, 1.5f, 4.25f, 8f, 3f, 1f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    private static ModelPart createTail() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The pivot is 5.25 pixels toward +Z, on the same side as back_flap, and the 0.35 radian
        // (about 20 degree) pitch swings the tail's lower end further toward +Z.
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                .addBox(-1.5f, 0f, -0.5f, 3f, 5f, 1f),
                PartPose.offsetAndRotation(0f, 1f, 5.25f, 0.35f, 0f, 0f));
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return HEAD_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack ps, AbstractModAllay animatable, GeoBone bone,
                              RenderType cutout, AllayDraw buffers, VertexConsumer unused,
                              float partialTick, int light, int overlay) {
        // Nothing is drawn unless this is the head bone, the hat is worn and the bone has a cube;
        // the passed cutout type and consumer go unused because each part picks its own textured
        // buffer.
        if (!HEAD_BONE.equals(bone.name()) || !animatable.wearsTrapperHat()
                || Bones.cubes(bone).isEmpty()) {
            return;
        }
        GeoCube box = NightcapLayer.headCube(bone);
        // Min Y is not gathered because the hat anchors on the head's top; null quads are skipped.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (GeoQuad quad : box.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                maxY = Math.max(maxY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
                maxZ = Math.max(maxZ, vertex.posZ());
            }
        }
        ps.pushPose();
        // Example: a head cube spanning x -0.25..0.25, y 0..0.5 and z -0.2..0.3 gives an anchor of
        // (0, 0.5, 0.05).
        ps.translate((minX + maxX) / 2f, maxY, (minZ + maxZ) / 2f);
        // Negating both X and Y is a 180-degree turn about Z, so face winding is not mirrored.
        ps.scale(-1f, -1f, 1f);
        CROWN.render(ps, buffers.getBuffer(RenderTypes.entityCutout(FUR)), light,
                OverlayTexture.NO_OVERLAY);
        TRIM.render(ps, buffers.getBuffer(RenderTypes.entityCutout(LIGHT_FUR)), light,
                OverlayTexture.NO_OVERLAY);
        BEAVER_TAIL.render(ps, buffers.getBuffer(RenderTypes.entityCutout(TAIL)), light,
                OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }
}
