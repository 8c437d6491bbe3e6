/*
 * Makes an idle allay now and then walk to a nearby animal, climb on, sit and ride for a while,
 * then hop off. tick drives all of it. With no ride, it counts the cooldown down and, once that is
 * spent, every 20th tick runs a 1-in-90 lottery before picking the nearest suitable animal through
 * begin. While approaching or riding, the mount is looked up again by UUID each tick and
 * stillWilling is re-checked; any failure calls stop, which undoes walking or riding and sets a
 * long cooldown. The lookup needs a ServerLevel, so on a client any started ride stops at once.
 */
package com.renronix.allayfolks.entity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

final class AllayJoyride {
    // a "fancy a ride?" is a scan away: a free hand, a visible animal and a
    // 1-in-N lottery per scan
    private static final double NOTICE_RANGE = 12;
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final int SCAN_ODDS = 90;
    private static final int FIRST_COOLDOWN_MIN_TICKS = 1200;
    private static final int FIRST_COOLDOWN_EXTRA_TICKS = 2400;
    private static final int COOLDOWN_MIN_TICKS = 6000;
    private static final int COOLDOWN_EXTRA_TICKS = 6000;
    private static final int APPROACH_GIVE_UP_TICKS = 240;
    private static final double BOARD_DISTANCE = 1.6; // distance to the seat at which the allay climbs on
    private static final int RIDE_MIN_TICKS = 400;
    private static final int RIDE_EXTRA_TICKS = 600;
    private static final double PET_LEASH = 14;
    // animals shorter than this are never picked as mounts
    private static final double MIN_ANIMAL_HEIGHT = 0.8;

    private enum Phase {NONE, APPROACHING, RIDING}

    private final AbstractModAllay allay;
    private Phase phase = Phase.NONE;
    @Nullable
    private UUID mountId;
    private int phaseTicks;
    private int cooldown;

    AllayJoyride(AbstractModAllay allay) {
        this.allay = allay;
        // the first ride comes only after a random delay
        cooldown = FIRST_COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(FIRST_COOLDOWN_EXTRA_TICKS);
    }

    boolean isActive() {
        return phase != Phase.NONE;
    }

    // starts walking to the given animal to ride it
    void begin(Animal mount) {
        mountId = mount.getUUID();
        phase = Phase.APPROACHING;
        // phaseTicks counts down here; while riding it is reset to the ride length.
        phaseTicks = APPROACH_GIVE_UP_TICKS;
    }

    void tick() {
        AbstractModAllay allay = this.allay;
        if (phase == Phase.NONE) {
            // with no ride in progress a sitting allay gets up (and off any vehicle)
            if (allay.isSitting()) {
                // A leftover seated state with no ride running is cleared, leaving the vehicle
                // before standing up.
                if (allay.isPassenger()) allay.stopRiding();
                allay.setSitting(false);
            }
            // The cooldown only runs down while no ride is going on, so it measures idle ticks.
            if (cooldown > 0) {
                cooldown--;
            } else if (allay.tickCount % SCAN_INTERVAL_TICKS == 0
                    && allay.getRandom().nextInt(SCAN_ODDS) == 0
                    && canFancyARide()) {
                Animal mount = pickMount();
                if (mount != null) begin(mount);
            }
            return;
        }

        Animal mount = mount();
        // Null covers a mount that is unloaded, not an Animal, or not findable because the level
        // is not a ServerLevel.
        if (mount == null || !stillWilling(mount)) {
            stop();
            return;
        }
        if (phase == Phase.APPROACHING) {
            tickApproaching(mount);
        } else {
            tickRiding(mount);
        }
    }

    // only an idle allay starts a ride; stillWilling re-checks during it
    private boolean canFancyARide() {
        AbstractModAllay allay = this.allay;
        return !allay.hasJob()
                && allay.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                && !allay.isOrderedToStay()
                && !allay.isSitting()
                && !allay.gifting.isActive()
                && !allay.isCurious()
                && AllayCuriosity.isIdle(allay);
    }

    private boolean stillWilling(Animal mount) {
        AbstractModAllay allay = this.allay;
        if (!allay.isAlive() || allay.hurtTime > 0 || allay.isFrightened() || allay.isLeashed() || allay.isPerched() || allay.isGuiding()
                || allay.isSleeping() || allay.isDancing() || allay.isHeadingHome() || allay.isGoingHomeForNight()) {
            return false;
        }
        // Every one of these must hold; an item in the hand, an active station, a stay order, a
        // death memory or a liked player ends the ride through the false below.
        if (allay.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                && !allay.isStationActive()
                && !allay.isOrderedToStay()
                && !allay.hasDeathMemory()
                && !allay.getBrain().hasMemoryValue(MemoryModuleType.LIKED_PLAYER)) {
            // A player sitting on the mount also ends the ride.
            if (!mount.isAlive() || mount.isBaby() || mount.isLeashed() || mount.hurtTime > 0
                    || mount.getPassengers().stream().anyMatch(e -> e instanceof Player)) {
                return false;
            }
            if (allay.isTame()) {
                Player owner = allay.getOwner();
                // A tame allay rides only while its owner is within 14 blocks, compared squared
                // (196); with no owner found it stops.
                return owner != null && allay.distanceToSqr(owner) <= PET_LEASH * PET_LEASH;
            }
            return true;
        }
        return false;
    }

    private void tickApproaching(Animal mount) {
        AbstractModAllay allay = this.allay;
        // Pre-decrement from 240: boarding must happen within 239 ticks or the approach is given
        // up.
        if (--phaseTicks <= 0) {
            stop();
            return;
        }
        Vec3 seat = seat(mount);
        // The seat is at 90% of the mount's height above its feet, e.g. 1.26 blocks up on a mount
        // 1.4 tall.
        if (allay.position().distanceTo(seat) <= BOARD_DISTANCE) {
            allay.getNavigation().stop();
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            // climb on and sit for the ride
            allay.startRiding(mount, true, true);
            allay.setSitting(true);
            allay.triggerAnim("movement", "pickup");
            allay.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.9F, 1.3F);
            phase = Phase.RIDING;
            // Ride length is 400 to 999 ticks.
            phaseTicks = RIDE_MIN_TICKS + allay.getRandom().nextInt(RIDE_EXTRA_TICKS);
        } else if (allay.tickCount % 10 == 0) {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(seat, 1.0F, 1));
        }
    }

    private void tickRiding(Animal mount) {
        AbstractModAllay allay = this.allay;
        // Being dismounted or moved to another vehicle by anything else ends the ride here.
        if (!allay.isPassenger() || allay.getVehicle() != mount || --phaseTicks <= 0) {
            stop();
            return;
        }
        // face where the mount faces
        allay.setYRot(mount.yBodyRot);
        allay.yBodyRot = mount.yBodyRot;
        allay.setYHeadRot(mount.yBodyRot);
        // At most every 80 ticks, with a 1-in-3 chance, the allay plays a happy animation and
        // sound, pitch 1.0 to 1.4.
        if (allay.tickCount % 80 == 0 && allay.getRandom().nextInt(3) == 0) {
            allay.triggerAnim("movement", allay.getRandom().nextBoolean() ? "interact1" : "interact2");
            allay.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.7F, 1.0F + allay.getRandom().nextFloat() * 0.4F);
        }
    }

    private static Vec3 seat(Animal mount) {
        return new Vec3(mount.getX(), mount.getY() + mount.getBbHeight() * 0.9, mount.getZ());
    }

    @Nullable
    private Animal pickMount() {
        AbstractModAllay allay = this.allay;
        // Only adult, unleashed, visible, non-enemy animals at least 0.8 tall, with no riders and
        // not riding anything, and in line of sight, qualify.
        List<Animal> nearby = allay.level().getEntitiesOfClass(Animal.class,
                allay.getBoundingBox().inflate(NOTICE_RANGE),
                mount -> !(mount instanceof Enemy)
                        && !mount.isBaby()
                        && mount.isAlive()
                        && !mount.isLeashed()
                        && !mount.isInvisible()
                        && mount.getBbHeight() >= MIN_ANIMAL_HEIGHT
                        && mount.getPassengers().isEmpty()
                        && !mount.isPassenger()
                        && allay.hasLineOfSight(mount));
        // The nearest by squared distance wins; with none, tick starts nothing this scan.
        return nearby.stream().min(Comparator.comparingDouble(allay::distanceToSqr)).orElse(null);
    }

    @Nullable
    private Animal mount() {
        if (mountId == null || !(allay.level() instanceof ServerLevel server)) return null;
        Entity entity = server.getEntity(mountId);
        return entity instanceof Animal animal ? animal : null;
    }

    void stop() {
        AbstractModAllay allay = this.allay;
        if (phase == Phase.RIDING) {
            // Dismounting comes before clearing the sitting flag, so the hop plays off the mount.
            if (allay.isPassenger()) allay.stopRiding();
            // get up off the mount with a little hop
            allay.setSitting(false);
            allay.triggerAnim("movement", "pickup");
        }
        if (phase == Phase.APPROACHING) {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
        }
        phase = Phase.NONE;
        mountId = null;
        // The long 6000 to 11999 tick cooldown is set for every stop, whatever the phase,
        // including a call while idle.
        cooldown = COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS);
    }
}
