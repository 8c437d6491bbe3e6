package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Poses other players' arms and heads toward the allay they pat or feed,
 * and glides that allay toward them while the move plays.
 *
 * <p>The allay's glide is offered to its renderer through {@link #drawShift}
 * and {@link #drawYaw}.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class ArmMovesThirdPerson {

    static final float PRESS_DIP = 0.22F;
    static final float REACH_PER_BLOCK = 0.25F;
    static final double GLIDE_NEAR = 0.85;
    static final double GLIDE_FAR = 1.25;
    static final float GLIDE_TICKS_PER_BLOCK = 7.0F;
    static final float LEAN_PAT = 0.45F;
    static final float LEAN_HAND = 0.2F;
    static final float HEAD_MOST_YAW = 1.2F;
    static final float OFF_ARM_OUT = 0.14F;
    static final float OFF_ARM_BACK = 0.18F;
    static final double GLIDE_EYES_PAT = 1.05;
    static final double GLIDE_EYES_MOUTH = 1.2;
    static final float BODY_TURN = 0.35F;

    /** A playing movement as other clients are showing it. */
    private record Playing(String name, ArmMovesClient.Move move,
                           int startTick, int allay, @Nullable Vec3 glideSpot,
                           float faceYaw, int glideTicks,
                           /** Ticks from rest to reaching the player, and from the last reach back to leaving. */
                           float inTicks, float outTicks,
                           /** The yaw the body turns toward while the move plays. */
                           float turnYaw) {}

    /** Player entity id to the move they are playing. */
    private static final Map<Integer, Playing> PLAYING = new HashMap<>();

    private ArmMovesThirdPerson() {}

    /**
     * Routes a broadcast cuddle or feed to the renderers. A move arriving
     * for a player already playing one replaces it.
     */
    public static void start(String name, int player, int allay) {
        Minecraft mc = Minecraft.getInstance();
        Entity entity = mc.level == null ? null : mc.level.getEntity(player);
        ArmMovesClient.Move move = ArmMovesClient.move(name);
        if (!(entity instanceof Player)) return;
        if (move == null) {
            return;
        }

        // The allay glides to a point 0.85 to 1.25 blocks from the player.
        // No spot means the allay is too far off or the point is blocked,
        // and it stays put.
        Entity allayEntity = mc.level.getEntity(allay);
        Vec3 spot = null;
        // Starts from the head's yaw; turned toward the allay when one is near.
        float yaw = entity.getYHeadRot();
        // Glide timing scales with the distance the allay travels.
        float travel = 0;
        // 36.0 is a squared distance, so only an allay within 6 blocks glides; a farther one
        // leaves the spot null and the move plays in place.
        if (allayEntity != null && allayEntity.distanceToSqr(entity) < 36.0) {
            Vec3 flat = new Vec3(allayEntity.getX() - entity.getX(),
                    0.0, allayEntity.getZ() - entity.getZ());
            double far = flat.length();
            // An allay straight above or below the player gives no usable flat direction, so the
            // head's facing is used instead.
            Vec3 dir = far < 1.0e-3
                    ? Vec3.directionFromRotation(0.0F, yaw)
                    : flat.scale(1.0 / far);
            // Yaw in degrees in the entity convention, where a direction of +z gives 0 and -x
            // gives 90.
            yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
            // The spot is placed so the allay's eyes end up 1.05 blocks above the player's feet
            // for a pat, or 1.2 for any other move.
            Vec3 at = entity.position()
                    .add(dir.scale(Mth.clamp(far, GLIDE_NEAR,
                            GLIDE_FAR)))
                    .add(0.0, ("pat".equals(name) ? GLIDE_EYES_PAT
                            : GLIDE_EYES_MOUTH)
                            - allayEntity.getEyeHeight(), 0.0);
            // The allay's own box is tested at the spot; if it would collide, there is no glide at
            // all, not a shorter one.
            if (mc.level.noCollision(allayEntity,
                    allayEntity.getBoundingBox().move(
                            at.subtract(allayEntity.position())))) {
                spot = at;
                travel = (float) at.distanceTo(allayEntity.position());
            }
        }

        // How long the allay glides, by move.
        int glideTicks = "pat".equals(name) ? 11 + 42
                : "feed".equals(name) ? 10 + 42 : 30;
        // Glide in and out times, clamped.
        float in = Mth.clamp(travel * GLIDE_TICKS_PER_BLOCK,
                6.0F, 14.0F);
        // At 7 ticks per block, a 1-block travel gives in 7 and out 9 (raised to its floor), and a
        // 3-block travel gives 21 clamped to in 14 and out 16. No glide means travel 0, so in 6
        // and out 9.
        float out = Mth.clamp(travel * GLIDE_TICKS_PER_BLOCK,
                9.0F, 16.0F);
        // Pat glides for 53 ticks, feed for 52 and any other move for 30. Timing counts from the
        // player's tickCount, and faceYaw is turned 180 degrees so the allay faces the player.
        PLAYING.put(player, new Playing(name, move, entity.tickCount, allay,
                spot, yaw + 180.0F, glideTicks, in, out, yaw));
    }

    /** Removes moves that have played out or whose player left, and turns the rest. */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || PLAYING.isEmpty()) {
            // Leaving the world drops every move; with moves left and no level, nothing would
            // remove them.
            if (mc.level == null) PLAYING.clear();
            return;
        }
        PLAYING.entrySet().removeIf(entry -> {
            Entity entity = mc.level.getEntity(entry.getKey());
            if (!(entity instanceof Player player)) return true;
            // Length is in seconds. The tick keeps a move one second past its length, while pose
            // and playingName drop it as soon as the length is reached.
            if ((player.tickCount - entry.getValue().startTick()) / 20.0F
                    > entry.getValue().move().length() + 1.0F) return true;
            // Turns the body toward the allay a little each tick.
            player.yBodyRot =
                    Mth.rotLerp(BODY_TURN,
                            player.yBodyRot, entry.getValue().turnYaw());
            return false;
        });
    }

    /** The move that glides this allay, if any. */
    private static Map.@Nullable Entry<Integer, Playing> playingOn(Entity allay) {
        for (Map.Entry<Integer, Playing> entry : PLAYING.entrySet()) {
            // Only moves with a glide spot count. If several players target one allay, HashMap
            // order picks the one found.
            if (entry.getValue().allay() == allay.getId()
                    && entry.getValue().glideSpot() != null) return entry;
        }
        return null;
    }

    /**
     * How far the glide has carried the allay, from 0 at rest to 1 at the
     * reach and back to 0 at the last tick, smoothstepped at both ends.
     */
    private static float glideWeight(Entity allay, float partialTick) {
        Map.Entry<Integer, Playing> entry = playingOn(allay);
        Minecraft mc = Minecraft.getInstance();
        Entity patter = entry == null || mc.level == null ? null
                : mc.level.getEntity(entry.getKey());
        // Not while the local player watches in first person.
        if (patter == null || (patter == mc.player
                && mc.getCameraEntity() == patter
                && mc.options.getCameraType().isFirstPerson())) {
            return 0.0F;
        }
        Playing playing = entry.getValue();
        float t = patter.tickCount - playing.startTick() + partialTick;
        // Outside the glide window, including a start still in the future, the allay is drawn
        // where it stands.
        if (t < 0.0F || t >= playing.glideTicks()) return 0.0F;
        // With 53 glide ticks, in 7 and out 9: t = 3.5 gives 0.5 on the way in, and t = 48.5 gives
        // (53 - 48.5) / 9 = 0.5 on the way out. In between it holds at 1.
        float w = Math.min(1.0F, Math.min(t / playing.inTicks(),
                (playing.glideTicks() - t) / playing.outTicks()));
        // Smoothstep 3w² - 2w³, so 0.5 stays 0.5 but motion eases at 0 and 1.
        return w * w * (3.0F - 2.0F * w);
    }

    /** The distance a playing move carries the allay, scaled by its glide. */
    public static Vec3 drawShift(Entity allay, float partialTick) {
        float w = glideWeight(allay, partialTick);
        Map.Entry<Integer, Playing> entry = w <= 0.0F ? null : playingOn(allay);
        // glideSpot is never null here, since playingOn skips moves without one. The shift is
        // measured from the interpolated position, so at weight 1 the allay is drawn exactly on
        // the spot.
        return entry == null ? Vec3.ZERO
                : entry.getValue().glideSpot().subtract(allay.getPosition(partialTick))
                        .scale(w);
    }

    /** The yaw the playing move turns the allay to, scaled by its glide. */
    public static float drawYaw(Entity allay, float yaw, float partialTick) {
        float w = glideWeight(allay, partialTick);
        Map.Entry<Integer, Playing> entry = w <= 0.0F ? null : playingOn(allay);
        // Degrees, taking the short way round between the allay's yaw and faceYaw.
        return entry == null ? yaw : Mth.rotLerp(w, yaw, entry.getValue().faceYaw());
    }

    /** The lean and dip to carry into the current model pose, per player. */
    private static final Map<Integer, float[]> LEANS = new HashMap<>();

    /**
     * Pushes a pose and applies the lean and dip set in {@link #pose} to it;
     * the caller pops it.
     */
    public static void leanBackLayer(PoseStack poseStack,
                                     HumanoidRenderState state) {
        // Pushed even when there is no lean, so the caller's pop always has a matching push.
        poseStack.pushPose();
        float[] lean = state instanceof AvatarRenderState avatar
                ? LEANS.get(avatar.id) : null;
        if (lean != null) {
            // Undoes nothing itself; it repeats the body's pixel drop (converted to blocks) and
            // tilt so layers follow the leaning body.
            poseStack.translate(0.0F, lean[0] / 16.0F, 0.0F);
            poseStack.rotate(Axis.XP, lean[1]);
        }
    }

    /** The held allay's move for a player, trimmed once it has played out. */
    public static @Nullable String playingName(Entity player) {
        Playing playing = PLAYING.get(player.getId());
        // A read with a side effect: a played-out move is removed here, before the tick's
        // one-second grace runs out.
        if (playing != null && (player.tickCount - playing.startTick()) / 20.0F
                >= playing.move().length()) {
            PLAYING.remove(player.getId());
            return null;
        }
        return playing == null ? null : playing.name();
    }

    /** Poses the player's arm and head toward the allay, if one is out. */
    public static void pose(PlayerModel model, AvatarRenderState state) {
        // The last lean is cleared; it is stored again below while leaning.
        if (!LEANS.isEmpty()) LEANS.remove(state.id);
        // LEANS was cleared above, so a player who stops leaning, or whose move ends, leaves no
        // stale lean for leanBackLayer.
        Playing playing = PLAYING.get(state.id);
        Minecraft mc = Minecraft.getInstance();
        Player player = playing != null && mc.level != null
                && mc.level.getEntity(state.id) instanceof Player p ? p : null;
        if (player == null) {
            return;
        }
        // The partial tick, read off the render state's age.
        float partialTick = Mth.clamp(state.ageInTicks - player.tickCount, 0.0F, 1.0F);
        // Seconds since the start. It is negative when the move started on a later tick than this
        // render state's age; up to one second of that is waited out.
        float time = (state.ageInTicks - playing.startTick()) / 20.0F;
        Entity allay = player.level().getEntity(playing.allay());

        // Dropped once played out, or once the allay or player is gone; a
        // move that has not started yet is waited out.
        if (time >= playing.move().length() || time < -1.0F || allay == null
                || player.isRemoved()) {
            PLAYING.remove(player.getId());
            return;
        }
        if (time < 0.0F) return;

        ArmMovesClient.Sample sample = ArmMovesClient.sample(playing.move(), time);
        float weight = Mth.clamp(sample.aim(), 0, 1);
        // Zero aim also skips the lean, so nothing is stored in LEANS this frame.
        if (weight <= 0.0F) return;

        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = right ? model.rightArm : model.leftArm;

        // Aims just above the allay's eyes for a head target, just below
        // them otherwise.
        Vec3 eyes = allay.getPosition(partialTick)
                .add(ArmMovesClient.drawShift(allay, partialTick))
                .add(0.0, allay.getEyeHeight(), 0.0);
        // In blocks: 0.18 above the allay's eyes for a head target, 0.08 below them otherwise.
        Vec3 target = "head".equals(playing.move().target())
                ? eyes.add(0.0, 0.18, 0.0) : eyes.add(0.0, -0.08, 0.0);
        Vector3f toTarget = toModel(player, partialTick, target);

        // A held move lays the whole body into the cuddle, leaning out over
        // the allay. Not while crouching or riding.
        float lean = state.isCrouching || player.isPassenger() ? 0
                : weight * ("pat".equals(playing.name())
                        ? LEAN_PAT : LEAN_HAND);
        // Lean is weight times 0.45 for a pat and 0.2 otherwise. A full pat adds 0.225 rad to the
        // body tilt and drops the body and arms 1.44 pixels.
        model.body.xRot += 0.5f * lean;
        model.body.y += 3.2f * lean;
        model.head.y += 4.2f * lean;
        model.rightArm.y += 3.2f * lean;
        model.leftArm.y += 3.2f * lean;
        // Same counter as vanilla sneaking: the legs move back under the
        // forward-leaning body.
        model.rightLeg.z += 4.0f * lean;
        model.leftLeg.z += 4.0f * lean;
        model.rightLeg.y += 0.2f * lean;
        model.leftLeg.y += 0.2f * lean;
        // Saved for leanBackLayer.
        if (lean > 0.0f) LEANS.put(player.getId(),
                new float[] {3.2f * lean, 0.5f * lean});

        // The head turns to face what the player reaches for, clamped.
        Vector3f look = new Vector3f(toTarget).sub(
                model.head.x / 16.0f,
                model.head.y / 16.0f - 0.25f, model.head.z / 16.0f);
        // The look starts 4 pixels above the head pivot; model y points down, hence the
        // subtraction.
        if (look.lengthSquared() > 1.0e-6f) {
            // Radians. Yaw is held to ±1.2 (HEAD_MOST_YAW's value); pitch is held to -0.8 up and
            // 1.1 down.
            float headYaw = Mth.clamp((float) Mth.atan2(-look.x, -look.z),
                    -HEAD_MOST_YAW, HEAD_MOST_YAW);
            float headPitch = Mth.clamp((float) Mth.atan2(look.y,
                    Math.sqrt(look.x * look.x + look.z * look.z)), -0.8F, 1.1F);
            // Half the lean is taken back off the pitch, which cancels the body's added tilt so
            // the head keeps its aim.
            model.head.xRot = Mth.lerp(weight, model.head.xRot,
                    headPitch - 0.5f * lean);
            // Model angles are in radians, so this class's rotLerp is used, not Mth.rotLerp.
            model.head.yRot = rotLerp(weight, model.head.yRot, headYaw);
        }

        // The off arm swings out and back, mirrored by side.
        ModelPart offArm = right ? model.leftArm : model.rightArm;
        // For a right-handed player the off arm is the left one, and zRot is pushed the other way
        // to mirror it.
        float side = right ? -1.0f : 1.0f;
        offArm.zRot += side * ArmMovesThirdPerson.OFF_ARM_OUT * weight;
        offArm.xRot += ArmMovesThirdPerson.OFF_ARM_BACK * weight
                + 0.4f * lean;

        // The aim from the shoulder pivot, in the model's own space.
        Vector3f aim = new Vector3f(toTarget);
        // The arm pivot is in pixels; dividing by 16 matches toModel's block units.
        aim.sub(arm.x / 16.0f, arm.y / 16.0f, arm.z / 16.0f);
        if (aim.lengthSquared() < 1.0e-6f) return;
        aim.normalize();

        // A target beside or behind the player fades the arm out; the head
        // still turns.
        weight *= Mth.clamp(-aim.z * 2.0f, 0, 1);
        if (weight <= 0.0f) return;

        // A hanging arm points along +y, so acos(aim.y) is the swing from straight down. Straight
        // ahead (0, 0, -1) gives xRot = -π/2, s = -1 and yRot = atan2(0, 1) = 0.
        float xRot = -(float) Math.acos(Mth.clamp(aim.y, -1.0f, 1.0f));
        float s = Mth.sin(xRot);
        // Pointing straight up or down leaves the yaw undefined, so it is taken as 0.
        float yRot = Math.abs(s) < 1.0e-4f ? 0 : (float) Mth.atan2(aim.x / s, aim.z / s);

        // The squish and the sample's third pose value dip the arm.
        xRot += ArmMovesThirdPerson.PRESS_DIP * sample.squish()
                + ArmMovesThirdPerson.REACH_PER_BLOCK * sample.pose()[2];

        // Weight blends the arm from its animated pose; zRot eases back to 0.
        arm.xRot = Mth.lerp(weight, arm.xRot, xRot);
        arm.yRot = rotLerp(weight, arm.yRot, yRot);
        arm.zRot = Mth.lerp(weight, arm.zRot, 0.0f);
    }

    /**
     * Turns a world point into the player model's space, following the
     * body's interpolated yaw and the player's scale.
     */
    static Vector3f toModel(LivingEntity entity, float partialTick, Vec3 world) {
        Vec3 off = world.subtract(entity.getPosition(partialTick));
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Rotating by the body's interpolated yaw brings the body's front onto -z. The sign flip
        // that follows turns x and y into the model's axes, where y points down.
        Vector3f v = new Vector3f((float) off.x, (float) off.y, (float) off.z)
                .rotateY(-(180.0f - bodyYaw) * Mth.DEG_TO_RAD);
        // Divides out the renderer's player scale and the entity's own scale, so distances come
        // out in unscaled model blocks.
        v.mul(-1.0f, -1.0f, 1.0f).div(PLAYER_SCALE * entity.getScale());
        // Moves the origin from the feet to the model's origin.
        v.y += 1.501f;
        return v;
    }

    /** Player model scale. */
    private static final float PLAYER_SCALE = 0.9375f;

    private static float rotLerp(float t, float from, float to) {
        // The inputs are radians. They are wrapped through degrees into a half turn either way, so
        // going from 3.0 to -3.0 moves about +0.28, not -6.0.
        float d = Mth.wrapDegrees((to - from) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
        return from + t * d;
    }
}
