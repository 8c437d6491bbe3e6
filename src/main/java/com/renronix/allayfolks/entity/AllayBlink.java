package com.renronix.allayfolks.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Random short teleport for idle allays: once the cooldown runs out, AbstractModAllay's
 * tick gives a 1 in 15 chance per second to blink two to four and a half blocks in a
 * random direction.
 *
 * <p>Only in idle moments, see {@link #canBlink}.
 */
final class AllayBlink {
    private static final int SCAN_INTERVAL_TICKS = 20; // one odds roll per second
    private static final int SCAN_ODDS = 15;           // 1 in 15 per check
    /**
     * The cooldown is 15 × 20 = 300 ticks plus 0 to 599 more, so 300 to 899 ticks (15 s to just
     * under 45 s).
     */
    private static final int COOLDOWN_MIN_TICKS = 15 * SCAN_INTERVAL_TICKS;
    private static final int COOLDOWN_EXTRA_TICKS = 30 * SCAN_INTERVAL_TICKS; // +0-30s
    private static final double MIN_DISTANCE = 2.0;
    private static final double MAX_DISTANCE = 4.5;
    private static final int ATTEMPTS = 16;

    private final AbstractModAllay allay;
    private int cooldown;

    AllayBlink(AbstractModAllay allay) {
        this.allay = allay;
        // Start on a random cooldown so freshly spawned allays don't all blink at once.
        this.cooldown = COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS);
    }

    void tick() {
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // One roll per second, when tickCount is a multiple of 20. The cooldown restarts only
        // after a successful blink, so a failed blink rolls again a second later.
        if (allay.tickCount % SCAN_INTERVAL_TICKS == 0 && allay.getRandom().nextInt(SCAN_ODDS) == 0
                && blink()) {
            cooldown = COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS);
        }
    }

    /** Idle enough to blink: no job, no ride, not curious, sitting, gifting or hurt. */
    boolean canBlink() {
        var allay = this.allay;
        if (allay.hasJob() || allay.isJoyriding() || allay.isCurious() || allay.isSitting()
                || allay.gifting.isActive() || allay.hurtTime > 0) return false;
        // Tame allays skip AllayCuriosity.isIdle and use the owner-free checks instead.
        if (allay.isTame()) {
            // Tame allays blink only while told to stay and away from their owner.
            var owner = allay.getOwner();
            // With no owner found, only the stay order decides.
            if (!allay.isOrderedToStay() || owner != null && allay.isWithPlayer(owner)) return false;
            return idleIgnoringOwner(allay);
        }
        return AllayCuriosity.isIdle(allay);
    }

    /** Idle checks for a tame allay, leaving out anything about its owner. */
    private static boolean idleIgnoringOwner(AbstractModAllay allay) {
        return !allay.isPerched() && !allay.isPassenger() && !allay.isLeashed()
                && !allay.isDancing() && !allay.isGuiding() && !allay.isHeadingHome()
                && !allay.isGoingHomeForNight() && !allay.isFrightened()
                && !allay.isSleeping() && !allay.isInSleepwear() && !allay.isDrinking()
                && !allay.isPouring() && !allay.isReaching() && !allay.isStationActive()
                && allay.getEatingItem().isEmpty() && !allay.hasDeathMemory();
    }

    /** The teleport itself. Collision-checked, world-bounded, never into liquid. */
    boolean blink() {
        var allay = this.allay;
        if (!canBlink()) return false;
        for (int i = 0; i < ATTEMPTS; i++) {
            double angle = allay.getRandom().nextDouble() * Math.PI * 2;
            double dist = MIN_DISTANCE + allay.getRandom().nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
            // The distance is uniform between 2.0 and 4.5. The height shift is -1, 0 or +1.
            var to = new Vec3(allay.getX() + Math.cos(angle) * dist,
                    allay.getY() + allay.getRandom().nextInt(3) - 1.0,
                    allay.getZ() + Math.sin(angle) * dist);
            // The box is shifted by the same offset, so the checks use the allay's own size at the
            // target.
            var box = allay.getBoundingBox().move(to.subtract(allay.position()));
            if (!allay.level().isLoaded(BlockPos.containing(to))
                    || !allay.level().getWorldBorder().isWithinBounds(box)
                    || !allay.level().noCollision(allay, box)
                    || allay.level().containsAnyLiquid(box)) continue;
            // Taken before teleporting, so the first sound plays at the old spot.
            Vec3 from = allay.position();
            allay.teleportTo(to.x, to.y, to.z);
            allay.getNavigation().stop();
            // Teleport particles, and the sound at both the old and the new spot.
            allay.level().broadcastEntityEvent(allay, (byte) 46);
            allay.level().playSound(null, from.x, from.y, from.z,
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.5f, 1.5f);
            allay.playSound(SoundEvents.ENDERMAN_TELEPORT, 0.5f, 1.5f);
            return true;
        }
        // All 16 tries failed. The cooldown stays at zero and tick rolls again.
        return false;
    }
}
