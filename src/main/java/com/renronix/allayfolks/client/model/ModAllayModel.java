package com.renronix.allayfolks.client.model;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.renronix.allayfolks.client.renderer.AllayRenderState;
import com.renronix.allayfolks.client.renderer.Bones;
import com.renronix.allayfolks.client.renderer.ModAllayRenderer;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.variant.MushroomAllay;

import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Geckolib model that resolves model, texture and animation ids from the allay. pose() keeps its
 * easing state in fields on the allay, so calling it twice in one frame advances every fixed-step
 * ease twice.
 */
public class ModAllayModel extends GeoModel<AbstractModAllay> {

    // --- Reach pose (driven in pose(), below) ---
    private static final String HEAD_BONE = "h_head";
    private static final String[] REACH_ARM_BONES = {"right_arm", "left_arm"};
    private static final float REACH_DEGREES = 85f;          // arm x-rotation at full reach
    private static final float REACH_EASE = 0.10f;           // per-frame step toward the reach pose
    // Trader: the right arm held out for the staff (degrees).
    private static final float TRADER_STAFF_X = 40f;
    private static final float TRADER_STAFF_Z = 22f;
    // Collector: the bindle raises the right arm; the open pouch raises both
    // arms a bit further (degrees).
    private static final float POUCH_BINDLE_X = 30f;
    private static final float POUCH_OPEN_X = 35f;
    // Per-frame step of the boat-push stance as it eases in/out.
    private static final float PUSH_EASE = 0.08f;
    // Push stance body lean that grows with how fast the owner's vehicle moves.
    private static final float PUSH_LEAN = 0.06f;
    private static final float PUSH_FULL_SPEED = 0.45f;
    // Axolotl swim pose: keyed off actual motion in water. Pitches the body
    // forward with a gentle sway; effort is floored at 0.15 so a slow drift
    // still swims.
    private static final float SWIM_PITCH = 1.1f;
    private static final float SWIM_HEAD_LIFT = 0.85f;
    private static final float SWIM_SWAY = 0.14f;
    private static final float SWIM_ARMS_FORWARD = 2.4f; // arms stretched forward while pushing
    private static final float SWIM_MIN_SPEED = 0.03f;
    private static final float SWIM_FULL_SPEED = 0.25f;
    private static final float SWIM_EASE = 0.07f;

    // --- Counter orbit: spins the orbit/orbit_upper bones in opposite directions.
    private static final String ORBIT_BONE = "orbit";
    private static final String ORBIT_UPPER_BONE = "orbit_upper";
    private static final float ORBIT_SPEED = 0.12f;

    /**
     * Throws unless the state is an AllayRenderState carrying its allay.
     */
    private static AbstractModAllay allayOf(GeoRenderState s) {
        if (s instanceof AllayRenderState as
                && as.allay != null) return as.allay;
        throw new IllegalStateException("An allay's model drawn without its allay");
    }

    public Identifier getModelResource(GeoRenderState s) { return modelOf(allayOf(s)); }

    public Identifier getTextureResource(GeoRenderState s) { return textureOf(allayOf(s)); }

    public static Identifier modelOf(AbstractModAllay a) {
        return Identifier.fromNamespaceAndPath("allayfolks", "allay/" + a.getSkinId());
    }

    public static Identifier textureOf(AbstractModAllay a) {
        // Mushroom cap colours are runtime-coloured — return a dynamic texture id.
        if (a instanceof MushroomAllay mush && mush.getCapColor() != null) {
            // A mushroom allay with no cap colour falls back to the skin texture.
            return CapTextures.get(mush.getCapColor());
        }
        // Textures follow the skin id, not the variant.
        return Identifier.fromNamespaceAndPath("allayfolks", "textures/entity/allay/" + a.getSkinId() + ".png");
    }

    // Animations follow the variant id.
    @Override
    public Identifier getAnimationResource(AbstractModAllay a) {
        return Identifier.fromNamespaceAndPath("allayfolks", "allay/" + a.getVariantId());
    }

    /**
     * Boat-push stance — eases in while pushing, brings the base back to
     * offset 0, leans the body with the boat's speed and straightens the
     * arms' yaw.
     */
    private static void pushPose(AbstractModAllay allay, BoneSnapshots bones) {
        float target = allay.isPushingBoat() && !allay.isTransforming() ? 1f : 0f;
        // Each call moves pushAmount at most 0.08 toward the target, so it takes 13 calls to go
        // from 0 to 1.
        allay.pushAmount += Mth.clamp(target - allay.pushAmount, -PUSH_EASE, PUSH_EASE);
        if (allay.pushAmount <= 0f) return;
        // Speed of the owner's vehicle drives the body lean — 0 once the ride ends.
        Player owner = allay.getOwner();
        float speed = owner != null && owner.getVehicle() != null
                ? Mth.clamp((float) owner.getVehicle().getDeltaMovement().horizontalDistance() / PUSH_FULL_SPEED, 0f, 1f) : 0f;

        float a = allay.pushAmount;
        // Absolute lerps toward the stance, so repeated frames don't compound.
        Bones.Pose basePose = Bones.pose(bones, "base");
        if (basePose != null) basePose.setPosY(Mth.lerp(a, basePose.getPosY(), 0f));
        Bones.Pose body = Bones.pose(bones, "body");
        if (body != null) {
            body.setRotX(Mth.lerp(a, body.getRotX(),
                    -(1f - allay.swimAmount) * (PUSH_LEAN + 0.12f * speed)));
            body.setRotY(Mth.lerp(a, body.getRotY(), 0f));
            body.setRotZ(Mth.lerp(a, body.getRotZ(), 0f));
        }
        for (String reach : REACH_ARM_BONES) {
            Bones.Pose arm = Bones.pose(bones, reach);
            if (arm != null) arm.setRotY(Mth.lerp(a, arm.getRotY(), 0f));
        }
    }

    /**
     * Head pitch toward {@code lookPitch}, less the pitch the head already
     * inherits from its parent bones. The compensation stops at zero, so it
     * never turns the aim the other way.
     */
    private static float lookPitch(BoneSnapshots bones, Bones.Pose head, float lookPitch) {
        float inherited = 0f;
        GeoBone b = head.bone().parent();
        while (b != null) {
            Bones.Pose p = Bones.pose(bones, b.name());
            // A parent with a snapshot contributes its current pose pitch; a parent without one
            // contributes the bone's base pitch.
            inherited += p != null ? p.getRotX() : b.baseRotX();
            b = b.parent();
        }
        // Compensation applies only when the inherited pitch has the same sign as the look. For
        // example, look -0.5 with inherited -0.2 gives -0.3, while inherited -0.7 gives 0, not
        // +0.2.
        if (lookPitch < 0f && inherited < 0f) return Math.min(lookPitch - inherited, 0f);
        if (lookPitch > 0f && inherited > 0f) return Math.max(lookPitch - inherited, 0f);
        return lookPitch;
    }

    /**
     * Axolotl swim pose — active while an axolotl allay moves in water. Pitches
     * the base forward, sways it when not pushing, and stretches both arms
     * forward while pushing a boat.
     */
    private static void swimPose(AbstractModAllay allay, BoneSnapshots bones, double tick) {
        boolean wantPush = allay.isPushingBoat();
        // While pushing, the speed is the vehicle's; otherwise the allay's own.
        Player owner = allay.getOwner();
        float speed = wantPush
                ? (owner != null && owner.getVehicle() != null
                        ? (float) owner.getVehicle().getDeltaMovement().horizontalDistance() : 0f)
                : (float) allay.getDeltaMovement().length();
        // Only the "axolotl" variant swims, and only while faster than 0.03.
        boolean target = allay.getVariantId().equals("axolotl") && allay.isInWater() && !allay.isTransforming()
                && speed > SWIM_MIN_SPEED;
        // Eases 0.07 per call, so it takes 15 calls to reach full swim.
        allay.swimAmount += Mth.clamp((target ? 1f : 0f) - allay.swimAmount, -SWIM_EASE, SWIM_EASE);
        float a = allay.swimAmount;
        if (a <= 0f) return;

        // Sway tempo scales with effort.
        float eff = Mth.clamp(speed / (wantPush ? PUSH_FULL_SPEED : SWIM_FULL_SPEED), 0.15f, 1f);
        // Effort is floored at 0.15, so the phase rate runs from 0.245 to 0.5 per tick.
        float phase = (float) tick * (0.20f + 0.30f * eff);

        // BODY — pitch forward; sway only when not pushing.
        Bones.Pose base = Bones.pose(bones, "base");
        if (base != null) {
            base.setRotX(Mth.lerp(a, base.getRotX(), -SWIM_PITCH));
            // The sway is added to the animated yaw rather than lerped, so it rides on top of it.
            if (!wantPush) base.setRotY(base.getRotY() + a * SWIM_SWAY * Mth.sin(phase * 0.5f));
        }

        // ARMS — absolute lerp toward the forward stretch while pushing.
        if (wantPush) {
            Bones.Pose right = Bones.pose(bones, "right_arm");
            Bones.Pose left = Bones.pose(bones, "left_arm");
            if (right != null) { right.setRotX(Mth.lerp(a, right.getRotX(), SWIM_ARMS_FORWARD)); right.setRotZ(Mth.lerp(a, right.getRotZ(), -0.20f)); }
            if (left  != null) { left.setRotX(Mth.lerp(a, left.getRotX(), SWIM_ARMS_FORWARD)); left.setRotZ(Mth.lerp(a, left.getRotZ(), 0.20f)); }
        }
    }

    /** Trader: holds the right arm out for the staff. */
    private static void traderStaffPose(BoneSnapshots bones) {
        Bones.Pose arm = Bones.pose(bones, REACH_ARM_BONES[0]);
        if (arm != null) {
            arm.setRotX(TRADER_STAFF_X * Mth.DEG_TO_RAD);
            arm.setRotY(0f);
            arm.setRotZ(TRADER_STAFF_Z * Mth.DEG_TO_RAD);
        }
    }

    /** Collector: pouch 1 (bindle) raises the right arm, any other pouch both arms. */
    private static void pouchPose(int pouch, BoneSnapshots bones) {
        // Pouch 0 leaves the arms alone, pouch 1 poses only the right arm at 30°, and any other
        // value poses both at 35°.
        if (pouch == 0) return;
        for (int i = 0; i < REACH_ARM_BONES.length; i++) {
            if (pouch == 1 && i == 1) continue;
            Bones.Pose arm = Bones.pose(bones, REACH_ARM_BONES[i]);
            if (arm != null) {
                arm.setRotX((pouch == 1 ? POUCH_BINDLE_X : POUCH_OPEN_X) * Mth.DEG_TO_RAD);
                arm.setRotY(0f);
                arm.setRotZ(0f);
            }
        }
    }

    /** Lerps an arm toward the reach angle, swung in by {@code zDegrees}. */
    private static void reachArm(BoneSnapshots bones, String boneName, float amount, float zDegrees) {
        Bones.Pose arm = Bones.pose(bones, boneName);
        if (arm != null) {
            arm.setRotX(Mth.lerp(amount, arm.getRotX(), REACH_DEGREES * Mth.DEG_TO_RAD));
            arm.setRotZ(Mth.lerp(amount, arm.getRotZ(), zDegrees * Mth.DEG_TO_RAD));
        }
    }

    /** Buff scale per tier (x, y, z), interpolated by look(): the chest and
     *  arms grow while the head and wings shrink. */
    private static final float[][] BUFF_CHEST = {
            {1f, 1f, 1f}, {1.45f, 1.08f, 1.40f}, {1.70f, 1.12f, 1.60f}};
    private static final float[][] BUFF_ARMS = {
            {1f, 1f, 1f}, {1.30f, 0.82f, 1.30f}, {1.45f, 0.80f, 1.45f}};
    private static final float[][] BUFF_HEAD = {
            {1f, 1f, 1f}, {0.82f, 0.82f, 0.82f}, {0.72f, 0.72f, 0.72f}};
    private static final float[][] BUFF_WINGS = {
            {1f, 1f, 1f}, {0.55f, 0.60f, 1f}, {0.45f, 0.50f, 1f}};
    // The shown buff chases the target on a damped spring (stiffness, damping).
    private static final float BUFF_STIFF = 60f;
    private static final float BUFF_DAMP = 6f;

    public static float[] buffScale(String bone, float s) {
        float[][] t = switch (bone) {
            case "body" -> BUFF_CHEST;
            case "right_arm", "left_arm" -> BUFF_ARMS;
            case "h_head" -> BUFF_HEAD;
            case "left_wing", "right_wing" -> BUFF_WINGS;
            default -> null;
        };
        // Bones outside the tables get unit scale; each call returns a fresh array.
        if (t == null) return new float[] {1, 1, 1};
        return new float[] {look(t, s, 0), look(t, s, 1), look(t, s, 2)};
    }

    /** Linear read of the tier table at {@code s}, extrapolated past its ends. */
    private static float look(float[][] t, float s, int axis) {
        // i is clamped so that i+1 stays inside the table, and f may leave [0,1]. For example, s =
        // 2.4 on the chest x column gives i = 1, f = 1.4, so 1.45 + 0.25·1.4 = 1.80.
        int i = Mth.clamp(Mth.floor(s), 0, t.length - 2);
        float f = s - i;
        return t[i][axis] + (t[i + 1][axis] - t[i][axis]) * f;
    }

    /** Advances the buff spring by {@code delta} seconds and returns the shown buff. */
    private static float buffAmount(AbstractModAllay a, float delta) {
        float goal = a.getBuff();
        // Sub-stepped at 50 Hz to keep the spring stable.
        float h = 0.02f;
        // The loop runs fixed 0.02 s sub-steps with a shorter last one, so delta 0.05 runs 0.02,
        // 0.02, 0.01, and delta 0 runs none. Velocity is updated before position. Damping 6 is
        // below 2·√60 ≈ 15.5, so the shown buff overshoots before it settles.
        for (float left = delta; left > 0f; left -= h) {
            float step = Math.min(h, left);
            a.buffSpeed += (BUFF_STIFF * (goal - a.buffShown)
                    - BUFF_DAMP * a.buffSpeed) * step;
            a.buffShown += a.buffSpeed * step;
        }
        // Snap onto the target once settled.
        if (Math.abs(goal - a.buffShown) < 0.002f && Math.abs(a.buffSpeed) < 0.01f) {
            a.buffShown = goal;
            a.buffSpeed = 0f;
        }
        // Only the returned value is clamped; buffShown keeps its overshoot. The range lets an
        // overshoot dip to -0.30.
        return Mth.clamp(a.buffShown, -0.30f, 2.4f);
    }

    /** Idle flex — a buffed allay at rest with free hands raises its arms for
     *  FLEX_TICKS every FLEX_EVERY ticks. Returns the flex amount fed to
     *  breathe(). */
    private static final float FLEX_DEGREES = 100f;
    private static final int FLEX_EVERY = 480;   // ticks, phased by id
    private static final int FLEX_TICKS = 50;

    private static float flexAmount(AbstractModAllay a, float buff, double tick) {
        boolean stowed = buff < 0.5f || a.reachAmount > 0f || a.pushAmount > 0f
                || a.hasItemInHand() || !a.getEatingItem().isEmpty()
                || !a.getJobLoad().isEmpty() || a.isDrinking() || a.isSleeping()
                || a.isPerched() || a.getDeltaMovement().horizontalDistanceSqr() > 0.004;
        if (stowed) return 0f;
        // The id offset staggers flexes between allays within the 480-tick period.
        double p = (tick + a.getId() * 137.0) % FLEX_EVERY;
        // The fade ramps over the first and last 8 ticks of the 50; p = 4 gives ease(0.5) = 0.5.
        // Buff below 0.5 is already stowed, so the min(1, buff) scale only matters between 0.5 and
        // 1.
        if (p >= FLEX_TICKS) return 0f;
        // Smooth fade in and out, scaled down below tier 1.
        return ease((float) Math.min(p, FLEX_TICKS - p) / 8f) * Math.min(1f, buff);
    }

    private static final String[] WING_BONES = {"left_wing", "right_wing"};

    /** Multiplies the buff scale onto the arms, head and wings; the chest is
     *  scaled in breathe(). */
    private static void buffScales(BoneSnapshots bones, float buff) {
        // tabs and names are parallel arrays; entry i of each must refer to the same bone.
        float[][][] tabs = {BUFF_ARMS, BUFF_ARMS, BUFF_HEAD, BUFF_WINGS, BUFF_WINGS};
        String[] names = {REACH_ARM_BONES[0], REACH_ARM_BONES[1], HEAD_BONE,
                WING_BONES[0], WING_BONES[1]};
        for (int i = 0; i < names.length; i++) {
            Bones.Pose b = Bones.pose(bones, names[i]);
            if (b == null) continue;
            // Multiplies the animated scale rather than replacing it.
            b.setScaleX(b.getScaleX() * look(tabs[i], buff, 0));
            b.setScaleY(b.getScaleY() * look(tabs[i], buff, 1));
            b.setScaleZ(b.getScaleZ() * look(tabs[i], buff, 2));
        }
    }

    /** hermite ease on u ∈[0,1] — zero velocity at both ends */
    private static float ease(float u) {
        u = Mth.clamp(u, 0f, 1f);
        // Smoothstep: ease(0.25) = 0.15625 and ease(0.5) = 0.5.
        return u * u * (3f - 2f * u);
    }

    /** Breath cycle length (seconds) and depth, per face. */
    private static final float[] BREATH_SECONDS = {3.2f, 2.4f, 3.6f, 5.0f, 4.4f, 0.9f, 1.9f, 1.2f};
    /**
     * Both arrays are indexed by getFace(), so the face must be 0..7.
     */
    private static final float[] BREATH_DEPTH = {1.0f, 1.1f, 1.4f, 1.5f, 0.8f, 0.6f, 1.0f, 0.8f};
    /** Per-tick step of the breath depth toward its target. */
    private static final float BREATH_EASE = 0.05f;
    // Breath amplitudes: chest widening/heightening, head lift, arms drawn in.
    private static final float CHEST_WIDER = 0.09f;
    private static final float CHEST_TALLER = 0.02f;
    private static final float HEAD_LIFT = 0.45f;
    private static final float ARMS_IN = 0.055850536f;

    /**
     * Breathing: swells the chest (with its buff scale), lifts the head and
     * draws the arms in, over a per-face cycle. The idle flex raises the arms
     * on top of it.
     */
    private static void breathe(AbstractModAllay allay, BoneSnapshots bones, double tick, float buff, float flex) {
        double drawn = allay.breathDrawnAt;
        // Elapsed ticks are clamped to 0..5, so one call advances at most 0.25 s; the first call
        // advances nothing. A small backward clock step keeps the old stamp and yields 0. A jump
        // back of more than 40 ticks restamps.
        float seconds = drawn < 0.0 ? 0f : (float) Mth.clamp(tick - drawn, 0.0, 5.0) / 20f;
        // Restamp on a new frame or when the clock jumped back.
        allay.breathDrawnAt = drawn < 0.0 || tick > drawn || tick < drawn - 40.0 ? tick : drawn;
        int face = allay.getFace();
        if (Double.isNaN(allay.breathPhase)) {
            // NaN marks an unset phase; seeding it from the id keeps allays out of step.
            allay.breathPhase = allay.getId() * 0.381966 % 1.0;
        }
        // For example, face 0 advancing 0.05 s moves the phase by 0.05 / 3.2 ≈ 0.0156.
        allay.breathPhase = (allay.breathPhase + seconds / BREATH_SECONDS[face]) % 1.0;
        // A dead or playing-dead allay eases its breath depth to 0 at 0.05 per tick.
        float target = !allay.isDeadOrDying() && !allay.isPlayingDead() ? BREATH_DEPTH[face] : 0f;
        allay.breathDepth += Mth.clamp(target - allay.breathDepth,
                -BREATH_EASE * seconds * 20f, BREATH_EASE * seconds * 20f);
        // Inhale over the first 40% of the cycle, exhale over the rest.
        float u = (float) allay.breathPhase;
        // s is 0 at u = 0 and u = 1 and peaks at breathDepth at u = 0.4.
        float s = allay.breathDepth * (u < 0.4f ? ease(u / 0.4f) : 1f - ease((u - 0.4f) / 0.6f));
        Bones.Pose body = Bones.pose(bones, "body");
        if (body != null) {
            float wide = 1f + CHEST_WIDER * s;
            body.setScaleX(body.getScaleX() * wide * look(BUFF_CHEST, buff, 0));
            body.setScaleY(body.getScaleY() * (1f + CHEST_TALLER * s) * look(BUFF_CHEST, buff, 1));
            body.setScaleZ(body.getScaleZ() * wide * look(BUFF_CHEST, buff, 2));
        }
        Bones.Pose head = Bones.pose(bones, HEAD_BONE);
        if (head != null) {
            head.setPosY(head.getPosY() + HEAD_LIFT * s);
        }
        // Drawing the arms in fades to 0 at full push. The flex of 100° ±3° is subtracted, and the
        // right and left arms apply it with opposite signs.
        float arms = ARMS_IN * s * (1f - allay.pushAmount);
        float up = flex * (FLEX_DEGREES + 3f * Mth.sin((float) tick * 2.5f)) * Mth.DEG_TO_RAD;
        arms -= up;
        Bones.Pose right = Bones.pose(bones, REACH_ARM_BONES[0]);
        if (right != null) {
            right.setRotZ(right.getRotZ() - arms);
        }
        Bones.Pose left = Bones.pose(bones, REACH_ARM_BONES[1]);
        if (left != null) {
            left.setRotZ(left.getRotZ() + arms);
        }
    }

    /** Per-tick step of the face head-offset blend. */
    private static final float FACE_EASE = 0.2f;

    /** Head offset (pitch, yaw, roll) in degrees per face, at {@code phase}
     *  seconds since the face was shown. */
    private static float[] faceHead(int face, float phase) {
        return switch (face) {
            case 1 -> new float[] {-3.0f, 0f, 5.0f * Mth.sin(phase * 2.4f)};
            case 2 -> new float[] {2.0f, 0f, 8.0f * Mth.sin(phase * 1.7f)};
            // Over each 3 s the head drops 11° over 2.2 s and returns in 0.25 s. ease clamps, so
            // from 2.45 s to 3 s it stays up at 3°.
            case 3 -> {                                                                       // droop down, then snap back every 3s
                float t = phase % 3.0f;
                float up = t < 2.2f ? ease(t / 2.2f) : 1f - ease((t - 2.2f) / 0.25f);
                yield new float[] {3.0f + 11.0f * up, 0f, 2.0f};
            }
            case 4 -> new float[] {11.0f, 0f, -3.0f};
            // Roll oscillates 13 / 2.1 ≈ 6.19 times per second.
            case 5 -> new float[] {-4.0f, 0f, 1.3f * Mth.sin(phase * Mth.TWO_PI * 13.0f / 2.1f)};
            case 6 -> new float[] {-7.0f, 0f, 3.0f * Mth.sin(phase * Mth.TWO_PI / 2.9f)};
            case 7 -> {                                                                       // lean that eases back every 2s
                float t = phase % 2.0f;
                // Pitch starts at -8° and eases to 0 by 0.8 s, then stays 0 until the 2 s wrap.
                yield new float[] {-8.0f * (1f - ease(t / 0.8f)), 0f, 0f};
            }
            default -> new float[] {0f, 0f, 0f};
        };
    }

    /** Blends the current face's head offset in and out; a new face takes over
     *  only once the old one has faded out or from the default face. */
    private static void faceHeadPose(AbstractModAllay a, Bones.Pose head,
                                      double t, float delta) {
        int face = a.getFace();
        // The shown face switches only once the old offset has faded to 0 or the old face was 0.
        // Otherwise the old face fades out first.
        if (face != a.faceShown && (a.faceAmount <= 0f || a.faceShown == 0)) {
            a.faceShown = face; a.faceSince = t;
        }
        float step = FACE_EASE * delta * 20f;
        // The face weight moves 0.2 per tick of elapsed time, so it goes from 0 to 1 in 5 ticks
        // (0.25 s).
        a.faceAmount = Mth.clamp(a.faceAmount + (face == a.faceShown && face != 0 ? step : -step), 0f, 1f);
        if (a.faceAmount <= 0f) return;
        float[] mood = faceHead(a.faceShown, (float) (t - a.faceSince) / 20f);
        float f = ease(a.faceAmount) * Mth.DEG_TO_RAD;
        head.setRotX(head.getRotX() - mood[0] * f);   // pitch
        head.setRotY(head.getRotY() - mood[1] * f);
        head.setRotZ(head.getRotZ() + mood[2] * f);   // head tilt
    }

    /** Keeps the watering can level by undoing the x/z rotation of its parent chain. */
    private static void levelCan(AbstractModAllay a, BoneSnapshots bones) {
        if (a.isGardening() || !ModAllayRenderer.showsCan(a)) return;
        Bones.Pose can = Bones.pose(bones, "can");
        if (can == null) return;
        float rx = 0f, rz = 0f;
        // Runs after the push and swim poses, which change these bones, so the can cancels their
        // final x/z rotation.
        for (String n : new String[] {"base", "body", "right_arm"}) {
            Bones.Pose b = Bones.pose(bones, n);
            if (b == null) continue;
            rx += b.getRotX();
            rz += b.getRotZ();
        }
        can.setRotX(-rx);
        can.setRotZ(-rz);
    }

    /** Procedural layers on top of the animated pose: reach, trader and pouch
     *  arms, boat push, swimming, the can, the orbit, head look, twitch,
     *  face, breathing and buff scales. */
    public static void pose(AbstractModAllay animatable,
                            BoneSnapshots bones,
                            double t, float headPitch, float headYaw) {
        // REACH — eased in while reaching or pushing a boat, out during the transform.
        float target = (animatable.isReaching() || animatable.isPushingBoat()) && !animatable.isTransforming() ? 1f : 0f;
        // Eases 0.1 per call, so reaching takes 10 calls.
        animatable.reachAmount += Mth.clamp(target - animatable.reachAmount, -REACH_EASE, REACH_EASE);
        if (animatable.reachAmount > 0f) {
            reachArm(bones, REACH_ARM_BONES[0], animatable.reachAmount, -8f);
            reachArm(bones, REACH_ARM_BONES[1], animatable.reachAmount, 8f);
        }

        // TRADER POSE — static, no easing.
        if (animatable.isTrader()) {
            traderStaffPose(bones);
        }

        // COLLECTOR — arms raised for the bindle or the open pouch.
        pouchPose(animatable.getPouch(), bones);

        pushPose(animatable, bones);
        swimPose(animatable, bones, t);
        levelCan(animatable, bones);

        // ORBIT — spin the counter-item orbit bones; rigs without the bones no-op.
        Bones.Pose orbit = Bones.pose(bones, ORBIT_BONE);
        if (orbit != null) {
            // The angle comes straight from t, so no state is kept. The upper bone turns the other
            // way at 80% of the speed.
            float orbitY = (float) (t * ORBIT_SPEED);
            orbit.setRotY(orbitY);
            Bones.Pose orbitUp = Bones.pose(bones, ORBIT_UPPER_BONE);
            if (orbitUp != null) orbitUp.setRotY(-orbitY * 0.8f);
        }

        // HEAD LOOK — added on top of the animated head, with the pitch
        // compensated for the tilt inherited from parent bones.
        Bones.Pose head = Bones.pose(bones, HEAD_BONE);
        if (head != null) {
            // A miner moment drops the look pitch but keeps the yaw.
            head.setRotX(head.getRotX() + (animatable.playsMinerMoment() ? 0f : lookPitch(bones, head, headPitch * Mth.DEG_TO_RAD)));
            head.setRotY(head.getRotY() + headYaw * Mth.DEG_TO_RAD);
            // While boat-pushing, ease the head back to level.
            if (animatable.pushAmount > 0f) {
                head.setRotX(Mth.lerp(animatable.pushAmount, head.getRotX(), 0f));
                head.setRotY(Mth.lerp(animatable.pushAmount, head.getRotY(), 0f));
            }
            // Lift the head against the swim pitch.
            head.setRotX(head.getRotX() + animatable.swimAmount * SWIM_PITCH * SWIM_HEAD_LIFT);
            if (animatable.isNightmare()) twitch(head, animatable);
        }

        // Portraits stay still: no face offset, breathing or buff scales.
        if (!animatable.portrait) {
            // This dt must be read before breathe() restamps breathDrawnAt. faceHeadPose and
            // buffAmount therefore have to run ahead of breathe(), or they would see zero elapsed
            // time on every frame.
            float dt = animatable.breathDrawnAt < 0.0 ? 0f : (float) Mth.clamp(t - animatable.breathDrawnAt, 0.0, 5.0) / 20f;
            if (head != null) faceHeadPose(animatable, head, t, dt);
            float buff = buffAmount(animatable, dt);
            breathe(animatable, bones, t, buff, flexAmount(animatable, buff, t));
            buffScales(bones, buff);
        }
    }

    /** Nightmare twitch — in each window of TWITCH_WINDOW_TICKS ticks the head
     *  jerks with TWITCH_CHANCE, seeded per window and entity so the result
     *  is stable across frames. */
    private static final int TWITCH_WINDOW_TICKS = 2;
    private static final float TWITCH_CHANCE = 0.12f;

    private static void twitch(Bones.Pose head, AbstractModAllay a) {
        // The window changes every 2 ticks. Seeding by window and id gives every frame in a window
        // the same roll, and the order of the r calls fixes which values come out.
        long window = (a.tickCount + a.getId() * 7L) / TWITCH_WINDOW_TICKS;
        Random r = new Random(window * 0x9E3779B97F4A7C15L + a.getId());
        if (r.nextFloat() >= TWITCH_CHANCE) return;
        float side = r.nextBoolean() ? 1f : -1f;
        // Roll is 10–25° to one side, yaw ±10° and pitch ±6°.
        head.setRotZ(head.getRotZ() + side * (10f + r.nextFloat() * 15f) * Mth.DEG_TO_RAD);   // roll to one side
        head.setRotY(head.getRotY() + (r.nextFloat() - 0.5f) * 20f * Mth.DEG_TO_RAD);   // yaw
        head.setRotX(head.getRotX() + (r.nextFloat() - 0.5f) * 12f * Mth.DEG_TO_RAD);   // pitch
    }
}
