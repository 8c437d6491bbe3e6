package com.renronix.allayfolks.entity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps a perched allay on the player's shoulder: easing around the player as
 * they turn, switching sides when a shoulder is blocked, bobbing, and looking
 * around once the player has stood still for a while.
 */
final class AllayPerch {

    /** Where around the player: right shoulder, left shoulder, or behind. */
    private static final float SIDE_ANGLE_RIGHT = 90.0F;
    private static final float SIDE_ANGLE_LEFT = -90.0F;
    private static final float SIDE_ANGLE_BEHIND = 0.0F;

    private static final double SIDE_OFFSET = 0.75;
    /** How far the allay's origin sits below the player's eyes. */
    private static final double HEIGHT_DROP = 0.3;

    private static final float ORBIT_TURN_SPEED = 24.0F;
    private static final float ORBIT_EASE = 0.35F;
    private static final float SIDE_SWITCH_EASE = 0.25F;

    private static final float BOB_SPEED = 0.15F;
    private static final double BOB_HEIGHT = 0.04;

    private static final float SIDE_SWITCH_SPEED = 16.0F;
    /** Ticks to wait after choosing a side before checking it again. */
    private static final int SIDE_SWITCH_COOLDOWN_TICKS = 10;

    /** Squared distance the player may drift between samples and still count as standing still. */
    private static final double STILL_EPSILON_SQR = 0.0025;
    /** How long the player must stand still before the perch counts as idle. */
    static final int IDLE_TICKS = 60;
    private static final int IDLE_LOOK_MIN_TICKS = 15;
    private static final int IDLE_LOOK_EXTRA_TICKS = 45;
    private static final float IDLE_LOOK_MAX_YAW = 90.0F;
    private static final float IDLE_LOOK_TURN_SPEED = 16.0F;
    /** Chance, per look change while idle, of also playing an interaction animation. */
    private static final float IDLE_ANIM_CHANCE = 0.12F;

    private final AbstractModAllay allay;

    /** Yaw the shoulder position orbits at, eased toward the player's yaw. */
    private float orbitYaw;
    /**
     * Current side, as an angle around the body (see the SIDE_ANGLE_* values).
     * Eased toward {@link #targetSideAngle} with a capped step per tick.
     */
    private float sideAngle = SIDE_ANGLE_RIGHT;
    /** The side the allay wants to sit on. */
    private float targetSideAngle = SIDE_ANGLE_RIGHT;
    private int sideSwitchCooldown;
    /** Previous sampled player position, to measure whether they stood still. */
    private double lastPlayerX = Double.NaN;
    private double lastPlayerZ = Double.NaN;
    private int playerStillTicks;
    /** The current thing the allay looks at while the player stands still. */
    @Nullable
    private LivingEntity idleLookEntity;
    /** A spot to stare at when no entity was picked. */
    @Nullable
    private Vec3 idleLookSpot;
    private int idleLookTicks;

    AllayPerch(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Whether the allay is perched and the player has stood still long enough. */
    boolean isIdle() {
        // 60 ticks is three seconds at the normal 20 ticks per second.
        return allay.isPerched() && playerStillTicks >= IDLE_TICKS;
    }

    /** Resets the perch state, starting on the player's right shoulder. */
    void reset(Player player) {
        orbitYaw = player.getYRot();
        sideAngle = SIDE_ANGLE_RIGHT;
        targetSideAngle = SIDE_ANGLE_RIGHT;
        sideSwitchCooldown = 0;
        lastPlayerX = Double.NaN;
        lastPlayerZ = Double.NaN;
        playerStillTicks = 0;
    }

    /** Counts how long the player has been standing still. Returns whether the player counts as idle. */
    private boolean trackStillness(Player player) {
        // NaN in lastPlayerX alone marks "no sample yet". The first sample restarts the count
        // instead of comparing against stale coordinates.
        if (Double.isNaN(lastPlayerX)) {
            lastPlayerX = player.getX();
            lastPlayerZ = player.getZ();
            playerStillTicks = 0;
        } else {
            double moveX = player.getX() - lastPlayerX;
            double moveZ = player.getZ() - lastPlayerZ;
            // 0.0025 is 0.05 blocks of horizontal drift per tick. Vertical movement is ignored.
            boolean stillThisTick = moveX * moveX + moveZ * moveZ <= STILL_EPSILON_SQR;
            playerStillTicks = stillThisTick ? playerStillTicks + 1 : 0;
            lastPlayerX = player.getX();
            lastPlayerZ = player.getZ();
        }
        return playerStillTicks >= IDLE_TICKS;
    }

    /**
     * Copies the perched player's rotation onto the allay on the client. The
     * head and pitch follow the player only while the player is not idle.
     */
    void tickClientLook() {
        UUID playerId = allay.getPerchedPlayerId();
        Player player = playerId == null ? null : allay.level().getPlayerByUUID(playerId);
        if (player == null) {
            lastPlayerX = Double.NaN;
            return;
        }

        boolean playerIdle = trackStillness(player);
        float yaw = player.getYRot();
        float previousYaw = player.yRotO;
        allay.setYRot(yaw);
        allay.yRotO = previousYaw;
        allay.yBodyRot = yaw;
        allay.yBodyRotO = previousYaw;
        if (!playerIdle) {
            allay.yHeadRot = yaw;
            allay.yHeadRotO = previousYaw;
            allay.setXRot(player.getXRot());
            allay.xRotO = player.xRotO;
        }
    }

    void tick() {
        UUID playerId = allay.getPerchedPlayerId();
        if (playerId == null) {
            return;
        }
        if (!allay.isCarryingLightSource()) {
            allay.unperch();
            return;
        }

        // Runs only on the server; the cast fails on a client level.
        Entity entity = ((ServerLevel) allay.level()).getEntity(playerId);
        if (entity == null) {
            // The player is not in this level: hold still and keep the perch.
            allay.getNavigation().stop();
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.setDeltaMovement(Vec3.ZERO);
            lastPlayerX = Double.NaN;
            return;
        }
        if (!(entity instanceof Player player) || !player.isAlive()) {
            allay.unperch();
            return;
        }

        boolean playerIdle = trackStillness(player);

        orbitYaw = easeDegrees(orbitYaw, player.getYRot(), ORBIT_EASE, ORBIT_TURN_SPEED);

        // Horizontal unit vectors to the right of and behind the orbit yaw.
        double yawRad = Math.toRadians(orbitYaw);
        // For yaw 0 (facing +Z), right is (-1, 0) and behind is (0, -1).
        double rightX = -Math.cos(yawRad);
        double rightZ = -Math.sin(yawRad);
        double backX = Math.sin(yawRad);
        double backZ = -Math.cos(yawRad);

        // Just below the player's eyes, with a small bob.
        double idealY = player.getY() + player.getEyeHeight() - HEIGHT_DROP
            + Math.sin(allay.tickCount * BOB_SPEED) * BOB_HEIGHT;

        // If the chosen side is blocked, try the other shoulder; if that is
        // blocked too, move behind the player.
        if (sideSwitchCooldown > 0) {
            sideSwitchCooldown--;
        }
        // The check is against the side being moved toward, not the eased side. The cooldown gives
        // the chosen side 10 ticks before it can be rejected, so the allay does not flip back and
        // forth each tick at a wall.
        if (!allay.canOccupy(shoulderOffsetPoint(player, rightX, rightZ, backX, backZ, idealY, targetSideAngle))
            && sideSwitchCooldown <= 0) {
            // Behind (0) is not the right side, so from behind the other side tried is always the
            // right shoulder.
            float otherShoulder = targetSideAngle == SIDE_ANGLE_RIGHT ? SIDE_ANGLE_LEFT : SIDE_ANGLE_RIGHT;
            if (allay.canOccupy(shoulderOffsetPoint(player, rightX, rightZ, backX, backZ, idealY, otherShoulder))) {
                targetSideAngle = otherShoulder;
            } else {
                targetSideAngle = SIDE_ANGLE_BEHIND;
            }
            sideSwitchCooldown = SIDE_SWITCH_COOLDOWN_TICKS;
        }
        // Side angles are eased linearly, not wrapped. Right to left therefore passes through 0
        // (behind) and never through the front. From 90 to -90 the first step is -180 * 0.25 =
        // -45, capped to -16.
        sideAngle = easeLinear(sideAngle, targetSideAngle, SIDE_SWITCH_EASE, SIDE_SWITCH_SPEED);

        Vec3 idealPoint = shoulderOffsetPoint(player, rightX, rightZ, backX, backZ, idealY, sideAngle);
        double idealX = idealPoint.x;
        double idealZ = idealPoint.z;

        // Keep the target from reaching in front of the player, then step toward
        // it and stop at the first position the allay cannot occupy.
        Vec3 resting = clampBehindPlayer(player, idealX, idealY, idealZ);
        idealX = resting.x;
        idealZ = resting.z;

        double fromX = player.getX();
        double fromY = idealY;
        double fromZ = player.getZ();
        // The stepping below starts at the player's axis so walls between the player and the ideal
        // spot stop the allay. If that start is blocked too, the allay steps from where it already
        // is.
        if (!allay.canOccupy(fromX, fromY, fromZ)) {
            // The spot at the player is blocked: step from the allay's current position instead.
            fromX = allay.getX();
            fromY = allay.getY();
            fromZ = allay.getZ();
        }
        double targetX = fromX;
        double targetY = fromY;
        double targetZ = fromZ;
        // The path is walked in eighths (t = 0.125 each step). The allay keeps the last free
        // candidate. If the first is blocked, it stays at the start point.
        int substeps = 8;
        for (int i = 1; i <= substeps; i++) {
            double t = (double) i / substeps;
            Vec3 candidate = clampBehindPlayer(player,
                Mth.lerp(t, fromX, idealX),
                Mth.lerp(t, fromY, idealY),
                Mth.lerp(t, fromZ, idealZ));
            if (!allay.canOccupy(candidate)) {
                break;
            }
            targetX = candidate.x;
            targetY = candidate.y;
            targetZ = candidate.z;
        }

        // While the player is idle the allay keeps its own pitch and looks
        // around; otherwise its head follows the player's view.
        float headPitch = playerIdle ? allay.getXRot() : player.getXRot();
        allay.snapTo(targetX, targetY, targetZ, player.getYRot(), headPitch);
        allay.yBodyRot = player.getYRot();
        // Previous equals current, so no body turn is interpolated for this tick.
        allay.yBodyRotO = allay.yBodyRot;
        if (playerIdle) {
            tickIdleLook(player);
        } else {
            // Zeroing this makes the first idle tick pick a look target at once.
            idleLookTicks = 0;
            allay.setYHeadRot(player.getYRot());
            allay.yHeadRotO = allay.yHeadRot;
            allay.setXRot(headPitch);
            allay.xRotO = allay.getXRot();
        }
        // The position is set directly each tick. Velocity and fall distance are cleared so
        // physics does not drift the allay or build up a fall.
        allay.setDeltaMovement(Vec3.ZERO);
        allay.fallDistance = 0.0F;
    }

    /** Decides what the idle allay looks at, and turns its look there. */
    private void tickIdleLook(Player player) {
        // Pick a new target early if the watched entity died or moved more than 16 blocks away.
        if (idleLookEntity != null && (!idleLookEntity.isAlive() || allay.distanceToSqr(idleLookEntity) > 256.0)) {
            // 256 is 16 squared. Zero here becomes -1 after the decrement below and forces a new
            // pick.
            idleLookTicks = 0;
        }
        if (--idleLookTicks <= 0) {
            // Each target is held for 15 to 59 ticks.
            idleLookTicks = IDLE_LOOK_MIN_TICKS + allay.getRandom().nextInt(IDLE_LOOK_EXTRA_TICKS);
            idleLookEntity = null;
            idleLookSpot = null;

            if (allay.getRandom().nextFloat() < IDLE_ANIM_CHANCE) {
                allay.triggerAnim("movement", "interact" + (1 + allay.getRandom().nextInt(3)));
            }

            // 45% looks for a nearby visible entity, 20% looks at the player, and the rest stare
            // at a spot. A failed entity search also falls back to a spot.
            float roll = allay.getRandom().nextFloat();
            if (roll < 0.45F) {
                List<LivingEntity> nearby = allay.level().getEntitiesOfClass(LivingEntity.class, allay.getBoundingBox().inflate(10.0),
                    entity -> entity != allay && entity != player && entity.isAlive() && allay.hasLineOfSight(entity));
                if (!nearby.isEmpty()) {
                    idleLookEntity = nearby.get(allay.getRandom().nextInt(nearby.size()));
                }
            } else if (roll < 0.65F) {
                idleLookEntity = player;
            }

            if (idleLookEntity == null) {
                // A random spot within IDLE_LOOK_MAX_YAW of the body's facing.
                float yaw = allay.yBodyRot + (allay.getRandom().nextFloat() * 2.0F - 1.0F) * IDLE_LOOK_MAX_YAW;
                // Pitch spans -20 to 25 degrees. The spot is placed 5 blocks from the eyes.
                float pitch = -20.0F + allay.getRandom().nextFloat() * 45.0F;
                idleLookSpot = allay.getEyePosition().add(Vec3.directionFromRotation(pitch, yaw).scale(5.0));
            }
        }

        Vec3 target = idleLookEntity != null ? idleLookEntity.getEyePosition() : idleLookSpot;
        if (target != null) {
            allay.getLookControl().setLookAt(target.x, target.y, target.z, IDLE_LOOK_TURN_SPEED, IDLE_LOOK_TURN_SPEED);
        }
    }

    /**
     * A point on the ring around the player at {@code angleDeg}
     * (0 = behind, positive = right), at height {@code y}.
     */
    private static Vec3 shoulderOffsetPoint(Player player, double rightX, double rightZ, double backX, double backZ, double y, double angleDeg) {
        double angleRad = Math.toRadians(angleDeg);
        double side = Math.sin(angleRad) * SIDE_OFFSET;
        double back = Math.cos(angleRad) * SIDE_OFFSET;
        // At 90 this is 0.75 to the right. At 0 it is 0.75 behind. At 45, partway through a
        // switch, it is about 0.53 along each.
        double x = player.getX() + rightX * side + backX * back;
        double z = player.getZ() + rightZ * side + backZ * back;
        return new Vec3(x, y, z);
    }

    /**
     * Removes any forward component of the point's horizontal offset from the
     * player, using the player's current yaw, so it never lies in front of them.
     */
    private static Vec3 clampBehindPlayer(Player player, double x, double y, double z) {
        // This uses the live yaw, not orbitYaw. The orbit lags the player by up to 24 degrees a
        // tick, which could carry the point in front of them.
        double liveYawRad = Math.toRadians(player.getYRot());
        double forwardX = -Math.sin(liveYawRad);
        double forwardZ = Math.cos(liveYawRad);
        double offsetX = x - player.getX();
        double offsetZ = z - player.getZ();
        double forwardDot = offsetX * forwardX + offsetZ * forwardZ;
        if (forwardDot <= 0.0) {
            return new Vec3(x, y, z);
        }
        // This projects the point onto the line through the player across their facing. An offset
        // with forward component 0.2 moves back by exactly 0.2 along the forward vector.
        return new Vec3(x - forwardDot * forwardX, y, z - forwardDot * forwardZ);
    }

    /** Eases toward a target yaw, but never farther than {@code maxDegreesPerTick} per tick. */
    private static float easeDegrees(float currentDegrees, float targetDegrees, float fraction, float maxDegreesPerTick) {
        // Wrapping takes the short way round. From 170 to -170 the difference is 20 rather than
        // -340, so the step is 20 * 0.35 = 7 degrees.
        float difference = Mth.wrapDegrees(targetDegrees - currentDegrees);
        float step = easeStep(difference, fraction);
        return currentDegrees + Mth.clamp(step, -maxDegreesPerTick, maxDegreesPerTick);
    }

    /** Eases toward a target angle at a rate that never exceeds {@code maxPerTick} per call. */
    private static float easeLinear(float current, float target, float fraction, float maxPerTick) {
        float step = easeStep(target - current, fraction);
        return current + Mth.clamp(step, -maxPerTick, maxPerTick);
    }

    private static float easeStep(float difference, float fraction) {
        // Below half a unit the remaining gap is taken whole, so easing ends exactly on the
        // target. A gap of 10 with fraction 0.35 gives a step of 3.5.
        return Math.abs(difference) < 0.5F ? difference : difference * fraction;
    }

}
