package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The reins an allay holds while riding: two ropes, one on each side, from
 * her hands to the mount's nose, drawn with the leash render type.
 */
final class AllayReins {

    /** Forward of her feet to her hands. */
    private static final double HANDS_FORWARD = 0.153;

    /** Above her feet to her hands. */
    private static final double HANDS_UP = 0.195;

    /** Sideways from her middle to each hand. */
    private static final double HANDS_APART = 0.095;

    /** How far past the front of the mount its nose sits. */
    private static final double NOSE_PAST_FRONT = 0.35;

    /** How far below the mount's eyes its nose sits. */
    private static final double NOSE_BELOW_EYES = 0.2;

    /** Sideways from the nose's middle to where each rope is tied. */
    private static final double NOSE_APART = 0.13;

    private AllayReins() {
    }

    static void render(AbstractModAllay allay, LivingEntity mount, float partialTick, PoseStack poseStack,
            AllayDraw buffers) {

        // Positions are relative to her feet, where the pose stack stands.
        Vec3 feet = allay.getPosition(partialTick);

        // The mount's body yaw, not her head, sets the frame, so both ropes swing with the mount.
        float yaw = Mth.rotLerp(partialTick, mount.yBodyRotO, mount.yBodyRot);
        Vec3 forward = Vec3.directionFromRotation(0F, yaw);
        // Forward turned 90° in the horizontal plane: forward (0, 0, 1) gives side (-1, 0, 0).
        Vec3 side = new Vec3(-forward.z, 0D, forward.x);

        // HANDS_APART is added per rope in the loop below.
        Vec3 hands = feet.add(forward.scale(HANDS_FORWARD)).add(0D, HANDS_UP, 0D);

        // A little ahead of the mount's front, a little below its eyes.
        Vec3 nose = mount.getPosition(partialTick).add(forward.scale(mount.getBbWidth() / 2D + NOSE_PAST_FRONT))
                .add(0D, mount.getEyeHeight() - NOSE_BELOW_EYES, 0D);

        VertexConsumer buffer = buffers.getBuffer(RenderTypes.leash());
        // Light is sampled at both ends so each rope fades from her light to the nose's.
        int eye = light(allay, BlockPos.containing(allay.getEyePosition(partialTick)));
        int noseLight = light(allay, BlockPos.containing(nose));

        // One rope on each side.
        for (int sign = -1; sign <= 1; sign += 2) {
            // sign runs -1 then 1, so each hand is tied to the nose point on its own side.
            Vec3 from = hands.add(side.scale(sign * HANDS_APART));
            Vec3 to = nose.add(side.scale(sign * NOSE_APART));

            poseStack.pushPose();
            // The pose stack stands at her feet, so the rope's start is moved there by its offset
            // from the feet. The rope is then drawn from the origin along to - from.
            poseStack.translate(from.x - feet.x, from.y - feet.y, from.z - feet.z);
            rope(buffer, poseStack.last().pose(), to.subtract(from), eye, noseLight);
            poseStack.popPose();
        }

    }

    private static int light(AbstractModAllay allay, BlockPos at) {
        // Packs block and sky light the same way as the light passed to setLight.
        return LightCoordsUtil.pack(allay.level().getBrightness(LightLayer.BLOCK, at),
                allay.level().getBrightness(LightLayer.SKY, at));
    }

    private static final float WIDTH = 0.016F;

    /** How far the rope hangs at its middle. */
    private static final float SAG = 0.06F;

    /** Segments along the rope: enough for the droop to read as a curve. */
    private static final int SEGMENTS = 16;

    /**
     * A drooping ribbon from the pose's origin along {@code span}, its light
     * going from {@code fromLight} to {@code toLight}.
     */
    private static void rope(VertexConsumer buffer, Matrix4f pose, Vec3 span, int fromLight, int toLight) {
        float x = (float) span.x;
        float y = (float) span.y;
        float z = (float) span.z;

        // Half the width, sideways in the horizontal.
        float across = Mth.invSqrt(x * x + z * z) * WIDTH / 2F;
        // (dx, dz) makes a horizontal vector of length WIDTH / 2 at right angles to the span, for
        // any span direction.
        float dx = z * across;
        float dz = x * across;

        // Two crossing strips, out and back, so the rope shows from any side.
        for (int i = 0; i <= SEGMENTS; i++)
            pair(buffer, pose, x, y, z, fromLight, toLight, WIDTH, WIDTH, dx, dz, i, false);

        // The second strip runs back from the nose end. Its vertices cross the first strip's on
        // the diagonal, giving an X in cross-section.
        for (int i = SEGMENTS; i >= 0; i--)
            pair(buffer, pose, x, y, z, fromLight, toLight, WIDTH, 0F, dx, dz, i, true);
    }

    private static void pair(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, int fromLight,
            int toLight, float thick, float dy, float dx, float dz, int index, boolean reverse) {
        // fraction runs 0 to 1 along the rope. At index 8 of 16, block light 4 to 12 gives 8; the
        // cast truncates.
        float fraction = index / (float) SEGMENTS;
        int light = LightCoordsUtil.pack((int) Mth.lerp(fraction, LightCoordsUtil.block(fromLight), LightCoordsUtil.block(toLight)),
                (int) Mth.lerp(fraction, LightCoordsUtil.sky(fromLight), LightCoordsUtil.sky(toLight)));

        // Every other segment darker, as a leash is drawn.
        float shade = (index % 2 == (reverse ? 1 : 0)) ? 0.7F : 1F;
        float r = 0.5F * shade;
        float g = 0.4F * shade;
        float b = 0.3F * shade;

        float px = x * fraction;
        // The parabola is zero at both ends, so the rope meets the hands and the nose exactly. It
        // peaks at the middle: 4 * 0.06 * 0.5 * 0.5 = 0.06.
        float py = y * fraction - 4F * SAG * fraction * (1F - fraction);
        float pz = z * fraction;

        buffer.addVertex(pose, px - dx, py + dy, pz + dz).setColor(r, g, b, 1F).setLight(light);
        buffer.addVertex(pose, px + dx, py + thick - dy, pz - dz).setColor(r, g, b, 1F).setLight(light);
    }
}
