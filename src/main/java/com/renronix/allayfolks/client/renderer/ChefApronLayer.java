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
 * The chef's jacket on the clothed bones, with an apron, a tie band, a neck piece and
 * buttons added over the body. Everything is drawn in the body bone's own coordinates.
 */
public class ChefApronLayer extends AllayLayer {

    private static final Identifier JACKET = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/chef_jacket.png");
    private static final Identifier APRON = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/chef_apron.png");
    private static final Identifier TIE = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/chef_tie.png");
    private static final Identifier BUTTON = Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/chef_button.png");

    private static final String BODY_BONE = "body";
    private static final float BARE_ARM = 0.125F;
    private static final float BARE_BODY = 0.1875F;

    // Proportions of the apron, the tie band and the buttons.
    private static final float APRON_HEIGHT = 0.5F;
    private static final float TIE_HEIGHT = 0.078125F;
    private static final float BUTTON_SIZE = 0.0625F;

    public ChefApronLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return PajamaLayer.CLOTHED_BONES.contains(boneName);
    }

    @Override
    public void renderForBone(PoseStack poseStack, AbstractModAllay allay, GeoBone bone, RenderType renderType,
                              AllayDraw bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        if (!PajamaLayer.CLOTHED_BONES.contains(bone.name()) || !allay.wearsChefApron() || Bones.hidden(bone)) return;

        VertexConsumer jacketBuffer = bufferSource.getBuffer(RenderTypes.entityCutout(JACKET));

        // The abdomen gets no jacket; every other clothed bone except the body is a sleeve.
        if ("abdomen".equals(bone.name())) return;
        if (!"body".equals(bone.name())) {
            PajamaLayer.clothe(poseStack, bone, jacketBuffer, packedLight, BARE_ARM, 0.0F);
            return;
        }
        PajamaLayer.clothe(poseStack, bone, jacketBuffer, packedLight, 0.0F, BARE_BODY);

        // Starting at the extremes lets the first vertex set every bound; -Float.MAX_VALUE is used
        // because Float.MIN_VALUE is the smallest positive float, not the most negative.
        float loX = Float.MAX_VALUE, loY = Float.MAX_VALUE, loZ = Float.MAX_VALUE;
        float hiX = -Float.MAX_VALUE, hiY = -Float.MAX_VALUE, hiZ = -Float.MAX_VALUE;
        for (GeoCube cube : Bones.cubes(bone)) {
            for (GeoQuad quad : cube.quads()) {
                // Null quads are skipped, so a cube with some faces missing still gives bounds
                // from the rest.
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
        }
        // No vertex was seen, so the bounds are still inverted; only the jacket is drawn.
        if (loX > hiX) return;

        PoseStack.Pose pose = poseStack.last();
        // eps is 1/64 block. Each added piece is pushed a different multiple of eps off the body
        // (apron 2 to 3, tie band 2.5, neck piece and buttons 3) so its faces never coincide with
        // the body surface.
        float eps = 1.0F / 64.0F;
        // Example: a body from y 0 to 0.75 gives hem 0.1875, chest height 0.5625 and apronBottom
        // 0.46875.
        float hemY = loY + BARE_BODY;
        float chestHeight = hiY - hemY;
        float midX = (loX + hiX) / 2.0F;

        // The apron covers the front from the hem up to its top edge.
        float frontZ = loZ - 2.0F * eps;
        // apronBottom is the apron's upper edge in y; the tie band and the button cutoff both use
        // it.
        float apronBottom = hemY + chestHeight * APRON_HEIGHT;
        // The apron box is about 0.0047 thick in z and reaches half an eps below the hem. It is
        // also 2 eps wider than the body on each side.
        PajamaLayer.renderBox(bufferSource.getBuffer(RenderTypes.entityCutout(APRON)), pose,
                loX - 2.0F * eps, hemY - APRON_HEIGHT * eps, frontZ - 1.0F * eps,
                hiX + 2.0F * eps, apronBottom, frontZ + 0.003125F, packedLight);

        // The tie band wraps around the body along the apron's top edge.
        PajamaLayer.renderBox(bufferSource.getBuffer(RenderTypes.entityCutout(TIE)), pose,
                loX - 2.5F * eps, apronBottom - TIE_HEIGHT, loZ - 2.5F * eps,
                hiX + 2.5F * eps, apronBottom, hiZ + 2.5F * eps, packedLight);

        // A neck piece on the front at the top of the body.
        float collarY = hiY - 0.09375F;
        PajamaLayer.renderBox(bufferSource.getBuffer(RenderTypes.entityCutout(TIE)), pose,
                midX - 0.125F, collarY, loZ - 3.0F * eps,
                midX + 0.125F, hiY + eps, loZ - 2.0F * eps + 0.003125F, packedLight);

        // Up to two buttons below the neck piece, stopping above the apron.
        VertexConsumer buttonBuffer = bufferSource.getBuffer(RenderTypes.entityCutout(BUTTON));
        // Half the button edge: each button is a 0.0625 square centred on midX.
        float size = BUTTON_SIZE / 2.0F;
        for (int i = 0; i < 2; i++) {
            // Button centres are 1.5/16 and 3.25/16 below collarY. With hiY 0.75 and apronBottom
            // 0.46875, the first is at 0.5625 and drawn; the second is at 0.453125, so it is not
            // drawn.
            float top = collarY - (1.5F + i * 1.75F) / 16.0F;
            // Each later button sits lower, so once one would reach below the apron's upper edge,
            // none after it can fit.
            if (top - size < apronBottom) break;
            PajamaLayer.renderBox(buttonBuffer, pose,
                    midX - size, top - size, loZ - 3.0F * eps,
                    midX + size, top + size, loZ - 2.0F * eps + 0.003125F, packedLight);
        }
    }
}
