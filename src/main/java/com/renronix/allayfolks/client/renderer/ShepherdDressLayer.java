/*
 * Dresses an Allay in the shepherd costume, one clothed bone at a time, while it wears the
 * shepherd dress. The abdomen gets fleece, and every other clothed bone except the body gets a
 * sleeve, both through PajamaLayer.clothe. The body also gets fleece, and then its cubes' vertices
 * are scanned for a bounding box. A belt band and a buckle are built from that box with
 * PajamaLayer.renderBox in the pose stack's current entry.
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

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * The shepherd's dress: fleece over the body and abdomen, sleeves that leave the ends of
 * the arms bare, and a belt with a buckle around the waist.
 */
public class ShepherdDressLayer extends AllayLayer {

    private static final Identifier FLEECE =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/shepherd_fleece.png");
    private static final Identifier SLEEVE =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/shepherd_sleeve.png");
    private static final Identifier BUCKLE =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/shepherd_buckle.png");
    private static final Identifier BELT =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/shepherd_belt.png");

    private static final String BODY_BONE = "body";

    /**
     * Passed to PajamaLayer.clothe for the sleeves; 0.28125 is 4.5/16 of a block.
     */
    private static final float BARE_ARM = 0.28125F;

    /** Belt, measured from the bottom of the waist. */
    private static final float BELT_LIFT = 2F / 16F;
    /**
     * At 1.25/16 tall, the band spans 2/16 to 3.25/16 above the lowest body vertex.
     */
    private static final float BELT_HEIGHT = 1.25F / 16F;
    /**
     * Centred on the body's X midpoint, the buckle reaches 0.875/16 to either side.
     */
    private static final float BUCKLE_WIDTH = 1.75F / 16F;

    public ShepherdDressLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String name) { return PajamaLayer.CLOTHED_BONES.contains(name); }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
                              AllayDraw bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {

        // Bones outside the shared clothed set, hidden bones, and Allays without the dress get
        // nothing.
        if (!PajamaLayer.CLOTHED_BONES.contains(bone.name())
                || !allay.wearsShepherdDress() || Bones.hidden(bone)) return;

        // the abdomen is covered in fleece
        if ("abdomen".equals(bone.name())) {
            PajamaLayer.clothe(poseStack, bone, bufferSource.getBuffer(RenderTypes.entityCutout(FLEECE)), packedLight, 0F, 0F);
            return;
        }

        // the other clothed bones get sleeves that leave the end of the arm bare
        else if (!BODY_BONE.equals(bone.name())) {
            // Every clothed bone other than the abdomen and the body lands here, so a name added
            // to PajamaLayer.CLOTHED_BONES gets a sleeve.
            PajamaLayer.clothe(poseStack, bone, bufferSource.getBuffer(RenderTypes.entityCutout(SLEEVE)), packedLight, BARE_ARM, 0F);
            return;
        }

        // the body: fleece, then a belt and buckle around its bounds
        else {
            VertexConsumer fleece = bufferSource.getBuffer(RenderTypes.entityCutout(FLEECE));
            PajamaLayer.clothe(poseStack, bone, fleece, packedLight, 0F, 0F);

            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

            for (GeoCube cube : Bones.cubes(bone)) {

                for (GeoQuad quad : cube.quads()) {

                    if (quad == null) continue;

                    for (GeoVertex vertex : quad.vertices()) {

                        minX = Math.min(minX, vertex.posX());
                        minY = Math.min(minY, vertex.posY());
                        minZ = Math.min(minZ, vertex.posZ());
                        maxX = Math.max(maxX, vertex.posX());
                        maxZ = Math.max(maxZ, vertex.posZ());
                    }
                }
            }

            // The bounds keep their starting values when no non-null quad gave a vertex; in that
            // case the fleece is drawn but no belt is.
            if (minX > maxX) return;

            PoseStack.Pose pose = poseStack.last();
            // The belt stands 0.5/16 out past the body's bounds on X and Z, so a body from X -4/16
            // to 4/16 gets a belt from -4.5/16 to 4.5/16.
            float grow = 0.5F / 16F;

            PajamaLayer.renderBox(bufferSource.getBuffer(RenderTypes.entityCutout(BELT)), pose,
                    minX - grow, minY + BELT_LIFT, minZ - grow,
                    maxX + grow, minY + BELT_LIFT + BELT_HEIGHT, maxZ + grow, packedLight);

            // the buckle sits proud of the belt's front face
            float midX = (minX + maxX) / 2F;
            float waistFront = minZ - grow;

            // The buckle reaches 0.25/16 above and below the belt. In depth it runs from a quarter
            // sixteenth in front of the belt's front face to 0.05/16 behind it, so it straddles
            // that face.
            PajamaLayer.renderBox(bufferSource.getBuffer(RenderTypes.entityCutout(BUCKLE)), pose,
                    midX - BUCKLE_WIDTH / 2F, minY + BELT_LIFT - 0.25F / 16F, waistFront - grow / 2F,
                    midX + BUCKLE_WIDTH / 2F, minY + BELT_LIFT + BELT_HEIGHT + 0.25F / 16F,
                    waistFront + 0.05F / 16F, packedLight);
        }
    }
}
