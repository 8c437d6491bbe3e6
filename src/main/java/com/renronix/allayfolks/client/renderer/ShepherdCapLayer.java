/*
 * Puts a shepherd's cap on an Allay's head bone when the Allay wears the shepherd hat. A three-box
 * vanilla ModelPart is baked once when the class loads and is shared by every layer instance. At
 * render time the head cube's vertices are scanned for their X and Z extent and their highest Y.
 * The pose stack is then moved to the centre of that top face before the part is drawn with the
 * cap texture.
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
 * The shepherd's cap, worn on the animated head.
 *
 * A vanilla model part, placed on top of the head bone's cube.
 */
public class ShepherdCapLayer extends AllayLayer {

    private static final Identifier CAP =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/shepherd_cap.png");

    /**
     * The one bone this layer draws on; wantsBone and renderForBone both test bone names against
     * it.
     */
    private static final String HEAD_BONE = "h_head";

    private static final ModelPart CAP_PARTS = createCap();

    public ShepherdCapLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    private static ModelPart createCap() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // the crown's sides, its top, and the brim at the front
        root.addOrReplaceChild("crown", CubeListBuilder.create()
                .addBox(-4.5F, -1.5F, -4.5F, 9.0F, 4.5F, 9.0F), PartPose.ZERO);

        root.addOrReplaceChild("crown_top", CubeListBuilder.create()
                .addBox(-3.5F, -2.5F, -3.5F, 7.0F, 1.0F, 7.0F), PartPose.ZERO);

        root.addOrReplaceChild("brim", CubeListBuilder.create()
                .addBox(-3.5F, 2.0F, -6.0F, 7.0F, 1.0F, 1.5F), PartPose.ZERO);

        // The boxes come out in sixteenths of a block once rendered, and 16 by 16 is the texture
        // size their UVs are laid out against.
        return LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    protected boolean wantsBone(String name) { return HEAD_BONE.equals(name); }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
                              AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

        // Skips unless this is the head bone, the Allay wears the shepherd hat, and the bone has
        // at least one cube to measure.
        if (!HEAD_BONE.equals(bone.name()) || !allay.wearsShepherdHat() || Bones.cubes(bone).isEmpty()) return;

        GeoCube head = NightcapLayer.headCube(bone);
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        for (GeoQuad quad : head.quads()) {

            // Quads may be null; skipping them keeps the bounds to real faces only.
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
        // up onto the top of the head, and flip the model's upside-down axes
        poseStack.translate((minX + maxX) / 2F, maxY, (minZ + maxZ) / 2F);
        // Mirroring X and Y turns the boxes over. The crown, built from Y -1.5 to 3.0, ends up
        // reaching from 3/16 below the head's top to 1.5/16 above it, so the head sits inside it,
        // and the crown top's -2.5 to -1.5 lands 1.5/16 to 2.5/16 above.
        poseStack.scale(-1F, -1F, 1F);

        // Drawn with no overlay, so the cap does not take on the entity's hurt tint.
        CAP_PARTS.render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutout(CAP)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
