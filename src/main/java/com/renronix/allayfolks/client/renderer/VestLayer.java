/*
 * Dresses the allay's body bone in a fishing vest when the allay wears one and the body is
 * visible. The canvas is drawn through PajamaLayer.clothe with the vest texture. Two pocket boxes
 * are then placed from the first body cube's vertex bounds: just in front of its minimum-Z face,
 * below its top and on either side of its X centre.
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

/** Fishing vest canvas over the body with two pockets on its front. */
public class VestLayer extends AllayLayer {

    private static final Identifier CANVAS =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/fishing_vest.png");
    private static final Identifier POCKET =
            Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/costume/fishing_vest_pocket.png");
    private static final String BODY_BONE = "body";
    private static final float BARE_BODY = 4f / 16f;
    /**
     * All pocket sizes and offsets are in blocks, so a pocket is 7/64 wide and tall and 1.2/64
     * deep.
     */
    private static final float POCKET_WIDTH = 7f / 64f;
    private static final float POCKET_HEIGHT = 7f / 64f;
    private static final float POCKET_DEPTH = 1.2f / 64f;
    /** Pocket offsets from the body's top edge and from its middle. */
    private static final float POCKET_FROM_TOP = 1f / 16f;
    private static final float POCKET_FROM_MIDDLE = 1f / 32f;

    public VestLayer(GeoRenderer<AbstractModAllay, Void, AllayRenderState> renderer) {
        super(renderer);
    }

    @Override
    protected boolean wantsBone(String boneName) {
        return BODY_BONE.equals(boneName);
    }

    @Override
    public void renderForBone(PoseStack ps, AbstractModAllay animatable, GeoBone bone,
                              RenderType type, AllayDraw buffers, VertexConsumer consumer,
                              float partialTick, int light, int overlay) {
        if (!BODY_BONE.equals(bone.name()) || !animatable.wearsFishingVest()
                || Bones.hidden(bone) || Bones.cubes(bone).isEmpty()) {
            return;
        }
        // The canvas draws first in its own cutout buffer; the passed type and consumer go unused.
        PajamaLayer.clothe(ps, bone, buffers.getBuffer(RenderTypes.entityCutout(CANVAS)), light,
                0f, BARE_BODY);

        // Only the bounds the pockets need are gathered: X for the centre, max Y for the top and
        // min Z for the front face.
        GeoCube box = Bones.cubes(bone).getFirst();
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        for (GeoQuad quad : box.quads()) {
            if (quad == null) continue;
            for (GeoVertex vertex : quad.vertices()) {
                minX = Math.min(minX, vertex.posX());
                maxX = Math.max(maxX, vertex.posX());
                maxY = Math.max(maxY, vertex.posY());
                minZ = Math.min(minZ, vertex.posZ());
            }
        }
        float middle = (minX + maxX) / 2f;
        // Pockets stand 1/64 in front of the body's minimum-Z face and reach a further 1.2/64
        // outward, so they are not coplanar with that face.
        float front = minZ - 1f / 64f;
        float top = maxY - POCKET_FROM_TOP;
        VertexConsumer pocket = buffers.getBuffer(RenderTypes.entityCutout(POCKET));
        // The pose is read once and shared by both pockets; the stack is never pushed or changed
        // here.
        PoseStack.Pose pose = ps.last();
        // one pocket on each side of the middle
        for (int side = -1; side <= 1; side += 2) {
            // Example with middle 0: side -1 gives inner -2/64 and outer -9/64, and side +1 gives
            // 2/64 and 9/64, leaving a 4/64 gap. Min and max order each box's corners whatever the
            // side's sign.
            float inner = middle + side * POCKET_FROM_MIDDLE;
            float outer = inner + side * POCKET_WIDTH;
            PajamaLayer.renderBox(pocket, pose,
                    Math.min(inner, outer), top - POCKET_HEIGHT, front - POCKET_DEPTH,
                    Math.max(inner, outer), top, front, light);
        }
    }
}
