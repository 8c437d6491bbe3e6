/*
 * Draws the chef's book with the vanilla book model in the allay's hand, in one of two ways.
 * renderOnBone reads openness and page turn from the animated children of a book bone, while
 * render keeps the book wide open and turns its pages on a clock. Both share one static BookModel,
 * so each call sets its pose with setupAnim just before drawing, and both wrap their transforms in
 * a push and pop.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.model.object.book.BookModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The chef's book, drawn with the vanilla book model in the allay's hand.
 */
final class ChefBookHeld {

    private static final Identifier TEXTURE = AllayFolks.id("textures/entity/chef_book.png");
    private static final BookModel BOOK = new BookModel(BookModel.createBodyLayer().bakeRoot());

    private static final float SCALE = 0.85F;
    private static final float FORWARD = 0.16F;
    private static final float LIFT = 0.06F;
    private static final float TILT_DEGREES = 75.0F;
    private static final float TURNS_PER_TICK = 0.006F;
    private static final float WIDE_OPEN = 0.95F;
    private static final float OPEN_DEGREES = 16.0F;
    private static final float SHUT_DEGREES = 88.0F;

    private ChefBookHeld() {}

    /** On a bone: openness and page turn follow the bone's animated children. */
    static void renderOnBone(PoseStack poseStack, AllayDraw bufferSource, int packedLight,
                             AbstractModAllay allay, float partialTick, GeoBone bone) {
        // These defaults hold when no matching child exists: the book stays wide open with no page
        // turned.
        float open = WIDE_OPEN;
        float turn = 0.0F;
        for (GeoBone part : bone.children()) {
            float degrees = Math.abs(Bones.rotZ(part)) * Mth.RAD_TO_DEG;
            if (part.name().equals("c_book_l")) {
                // The left cover's Z angle sets openness: 16 degrees or less gives 0.95, 88 or
                // more gives 0, and 52 degrees gives (52 - 16) / 72 = 0.5, so 0.475.
                open = WIDE_OPEN * (1.0F - Mth.clamp((degrees - OPEN_DEGREES)
                        / (SHUT_DEGREES - OPEN_DEGREES), 0.0F, 1.0F));
            } else if (part.name().startsWith("c_page") && Bones.scaleX(part) >= 0.5F) {
                // Only pages scaled at least half wide count, and a later matching page overrides
                // an earlier one; a 90 degree page gives a turn of 0.5.
                turn = Mth.clamp(degrees / 180.0F, 0.0F, 1.0F);
            }
        }

        poseStack.pushPose();
        // Bone pivots are in model pixels, hence the division by 16; x is negated.
        poseStack.translate(-bone.pivotX() / 16.0F, bone.pivotY() / 16.0F, bone.pivotZ() / 16.0F);
        poseStack.rotateDegrees(Axis.YP, -90.0F);
        poseStack.rotateDegrees(Axis.ZP, TILT_DEGREES);
        poseStack.scale(SCALE, SCALE, SCALE);
        BOOK.setupAnim(BookModel.State.forAnimation(allay.tickCount + partialTick,
                turn, 0.0F, open));
        BOOK.root().render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutoutCull(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }

    /** Without a bone: wide open, pages turning by themselves over time. */
    static void render(PoseStack poseStack, AllayDraw bufferSource, int packedLight,
                       AbstractModAllay allay, float partialTick) {
        float time = allay.tickCount + partialTick;
        // The phase grows by 0.006 a tick, about 167 ticks a cycle, and the two pages run half a
        // cycle apart.
        float phase = time * TURNS_PER_TICK;
        // The ramp stays at 0 until the fraction reaches 0.1875 and climbs to 1 at 0.8125; at
        // phase 0.25 the right page is at 0.5 while the left sits at 0.
        float right = Mth.clamp(Mth.frac(phase + 0.25F) * 1.6F - 0.3F, 0.0F, 1.0F);
        float left = Mth.clamp(Mth.frac(phase + 0.75F) * 1.6F - 0.3F, 0.0F, 1.0F);

        poseStack.pushPose();
        poseStack.translate(0.0F, LIFT, -FORWARD);
        poseStack.rotateDegrees(Axis.YP, -90.0F);
        poseStack.rotateDegrees(Axis.ZP, TILT_DEGREES);
        poseStack.scale(SCALE, SCALE, SCALE);
        BOOK.setupAnim(BookModel.State.forAnimation(time, right, left, WIDE_OPEN));
        BOOK.root().render(poseStack, bufferSource.getBuffer(RenderTypes.entityCutoutCull(TEXTURE)),
                packedLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
    }
}
