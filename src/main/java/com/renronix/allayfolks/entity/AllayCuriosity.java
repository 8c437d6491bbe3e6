package com.renronix.allayfolks.entity;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * An allay's curiosity about animals: when she is idle and her hand is free, she sometimes notices a nearby animal,
 * watches it, and may go over to hover near it for a while. This steers her brain's {@code WALK_TARGET} and
 * {@code LOOK_TARGET} on the server.
 *
 * <p>At any time she can be doing only one of:
 * <ul>
 *   <li><b>noticing</b> an animal within {@value #NOTICE_RANGE} blocks (or {@value #BABY_NOTICE_RANGE} blocks for
 *       a baby) and watching it for a while;</li>
 *   <li><b>approaching</b> it, giving up after {@value #APPROACH_GIVE_UP_TICKS} ticks;</li>
 *   <li><b>lingering</b> around it;</li>
 *   <li><b>offering</b> it a flower, then taking the flower back.</li>
 * </ul>
 * She loses interest when the animal is gone, too far away, or out of sight while she is still noticing it.
 */
final class AllayCuriosity {
    private static final double NOTICE_RANGE = 10.0;
    // Babies are noticed from further away.
    private static final double BABY_NOTICE_RANGE = 14.0;
    /** Past this distance she loses interest. */
    private static final double LOSE_INTEREST_RANGE = 18.0;
    // How often she looks around for something to notice, and the one-in-this-many chance that she does.
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * At 20 ticks and a one-in-4 chance, she looks around about once every 80 ticks while off
     * cooldown.
     */
    private static final int SCAN_ODDS = 4;
    /**
     * The notice lasts 50 to 119 ticks, because nextInt excludes its bound.
     */
    private static final int NOTICE_MIN_TICKS = 50;
    private static final int NOTICE_EXTRA_TICKS = 70;
    /** Chance she goes over to an adult animal she has noticed. */
    private static final float APPROACH_CHANCE = 0.6F;
    /** Walking toward it that long without arriving: she gives up. */
    private static final int APPROACH_GIVE_UP_TICKS = 200;
    /**
     * The linger lasts 100 to 239 ticks.
     */
    private static final int LINGER_MIN_TICKS = 100;
    private static final int LINGER_EXTRA_TICKS = 140;
    /**
     * The cooldown lasts 300 to 899 ticks.
     */
    private static final int COOLDOWN_MIN_TICKS = 300;
    private static final int COOLDOWN_EXTRA_TICKS = 600;
    /** An animal she is done with is ignored for this long. */
    private static final int SAME_ANIMAL_BORED_TICKS = 1800;
    // How far from the animal she hovers, and the distances at which she moves back into place.
    private static final double COMFY_DISTANCE = 3.0;
    private static final double TOO_CLOSE = 1.8;
    /**
     * She is left in place while between 1.8 and 4.5 blocks from the animal.
     */
    private static final double TOO_FAR = COMFY_DISTANCE + 1.5;
    // How far a tame allay may be from her owner and still get curious.
    private static final double PET_LEASH = 8.0;
    private static final float SPEED = 1.0F;

    // How often the look target is refreshed, and how long each refresh lasts.
    private static final int LOOK_INTERVAL_TICKS = 5;
    /**
     * A 40-tick look memory renewed every 5 ticks never runs out while she is curious, so stop()
     * erases it itself.
     */
    private static final int LOOK_MEMORY_TICKS = 40;

    /** One in this many approaches comes with a flower. */
    private static final int OFFER_ODDS = 10;
    // How close she hovers while bringing the flower over.
    private static final double OFFER_DISTANCE = 1.8;
    /** Ticks she tries to get close with the flower before giving up. */
    private static final int OFFER_REACH_GIVE_UP_TICKS = 80;
    /** Ticks she holds the flower out. */
    private static final int OFFER_HOLD_TICKS = 60;
    /** Ticks of the shrug before she takes the flower back. */
    private static final int OFFER_SHRUG_TICKS = 40;

    private enum Phase {
        NONE,
        NOTICING,
        APPROACHING,
        LINGERING,
        /** Bringing a flower to the animal and holding it out. */
        OFFERING
    }

    /** Stages of the offer: getting close with the flower, holding it out, and shrugging. */
    private static final int OFFER_REACHING = 0;
    private static final int OFFER_HOLDING = 1;
    private static final int OFFER_DONE = 2;

    private Phase phase = Phase.NONE;
    @Nullable private UUID targetId;
    private int phaseTicks;
    private boolean wantsCloser;
    // Decided once when she notices the animal.
    private boolean wantsToOffer;
    // The current offer stage (one of the OFFER_* constants) and the ticks left in it.
    private int offerStage;
    private int offerTicks;
    // Ticks before she may notice something new.
    private int cooldown;
    // The animal she is bored of, and for how many ticks more.
    @Nullable private UUID boredOf;
    private int boredTicks;
    // Whether the current walk target was set here.
    private boolean ownsWalkTarget;
    private final AbstractModAllay allay;

    AllayCuriosity(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Whether she is busy with an animal. */
    boolean isCurious() {
        return phase != Phase.NONE;
    }

    void tick() {
        if (cooldown > 0) cooldown--;
        // Both counters run down even while she is busy. When boredom reaches 0, the animal can be
        // noticed again.
        if (boredTicks > 0 && --boredTicks == 0) boredOf = null;

        // Anything else that needs her ends the curiosity at once.
        if (!isFree()) {
            // Interrupted curiosity sets no cooldown, but the animal still becomes boring.
            if (isCurious()) stop(0);
            return;
        }
        if (phase == Phase.NONE) {
            if (cooldown == 0 && allay.tickCount % SCAN_INTERVAL_TICKS == 0
                    && allay.getRandom().nextInt(SCAN_ODDS) == 0) {
                notice();
            }
            return;
        }

        Mob animal = target();
        // Squared distances avoid a square root: 18 blocks compares as 324. Because && binds
        // tighter than ||, line of sight counts only while noticing.
        if (animal == null || allay.distanceToSqr(animal) > LOSE_INTEREST_RANGE * LOSE_INTEREST_RANGE
                || !allay.hasLineOfSight(animal) && phase == Phase.NOTICING) {
            // Gone, too far away, or out of sight while she is still noticing it.
            stop(150);
            return;
        }

        if (allay.tickCount % LOOK_INTERVAL_TICKS == 0) {
            allay.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET,
                    new EntityTracker(animal, true), LOOK_MEMORY_TICKS);
        }
        switch (phase) {
            case NOTICING -> tickNoticing();
            case APPROACHING -> tickApproaching(animal);
            case LINGERING -> tickLingering(animal);
            case OFFERING -> tickOffering(animal);
            default -> {}
        }
    }

    /** Her hand must be empty, except for the gift while she is taking it to the animal, and she must be idle. */
    private boolean isFree() {
        AbstractModAllay a = allay;
        // The gift is allowed in hand only while offering or approaching with an offer. Without
        // this, the flower picked up for the approach would end the curiosity on the next tick.
        boolean handFree = a.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || (phase == Phase.OFFERING || phase == Phase.APPROACHING && wantsToOffer)
                        && AllayGifting.isGift(a.getItemInHand(InteractionHand.MAIN_HAND));
        return handFree
                && !a.gifting.isActive() && isIdle(a);
    }

    /** Whether curiosity leaves this allay free for another pastime. */
    static boolean isFree(AbstractModAllay a) {
        return a.curiosity.isFree();
    }

    /** Whether nothing else has a claim on this allay's attention. */
    static boolean isIdle(AbstractModAllay a) {
        return !a.isPerched() && !a.isPassenger() && !a.isJoyriding() && !a.isLeashed() && !a.isDancing() && !a.isGuiding()
                && !a.isHeadingHome() && !a.isGoingHomeForNight() && !a.isFrightened()
                && !a.isSleeping() && !a.isInSleepwear()
                && !a.isDrinking() && !a.isPouring() && !a.isReaching() && !a.isStationActive() && a.getEatingItem().isEmpty()
                && !a.hasDeathMemory()
                && !a.getBrain().hasMemoryValue(MemoryModuleType.LIKED_PLAYER)
                // A tame allay must have her owner close by.
                && (!a.isTame() || (a.getOwner() != null
                        && a.distanceToSqr(a.getOwner()) <= PET_LEASH * PET_LEASH));
    }

    // Pick the least boring interesting animal nearby and start noticing it.
    private void notice() {
        // The box uses the larger baby range. interesting() then applies the true range for each
        // mob.
        List<Mob> candidates = allay.level().getEntitiesOfClass(Mob.class,
                allay.getBoundingBox().inflate(BABY_NOTICE_RANGE), this::interesting);
        // For example, an adult 4 blocks away scores 16 plus up to 9, and a baby 6 blocks away
        // scores 9 plus up to 9.
        Mob pick = candidates.stream()
                .min(Comparator.comparingDouble(this::boringness))
                .orElse(null);
        if (pick == null) return;

        targetId = pick.getUUID();
        phase = Phase.NOTICING;
        phaseTicks = NOTICE_MIN_TICKS + allay.getRandom().nextInt(NOTICE_EXTRA_TICKS);
        // She is more likely to go over to a baby, and never goes while ordered to stay or to an animal in water.
        wantsCloser = !allay.isOrderedToStay() && !pick.isInWater()
                && allay.getRandom().nextFloat() < (pick.isBaby() ? 0.85F : APPROACH_CHANCE);
        // The offer is drawn only when she goes closer, so 1 in 10 approaches carry a flower.
        wantsToOffer = wantsCloser && allay.getRandom().nextInt(OFFER_ODDS) == 0;
    }

    private boolean interesting(Mob mob) {
        // Reads as (neither Animal nor WaterAnimal) or Enemy or the other exclusions.
        if (!(mob instanceof Animal) && !(mob instanceof WaterAnimal) || mob instanceof Enemy
                || mob instanceof AbstractModAllay || mob.isInvisible() || !mob.isAlive()
                || mob.getUUID().equals(boredOf)) return false;
        double range = mob.isBaby() ? BABY_NOTICE_RANGE : NOTICE_RANGE;
        return allay.distanceToSqr(mob) <= range * range
                && allay.hasLineOfSight(mob) && staysNearHome(mob);
    }

    // With a home, only animals within 12 blocks of it count.
    private boolean staysNearHome(Mob mob) {
        BlockPos home = allay.getHomePos();
        // 144 is 12 squared, so animals more than 12 blocks from her home are ignored.
        return home == null || home.distSqr(mob.blockPosition()) <= 144.0;
    }

    /** Lower is more interesting: closer animals, and babies even more so, with a little randomness. */
    private double boringness(Mob mob) {
        return allay.distanceToSqr(mob) * (mob.isBaby() ? 0.25 : 1.0) + allay.getRandom().nextDouble() * 9.0;
    }

    @Nullable
    private Mob target() {
        if (targetId == null || !(allay.level() instanceof ServerLevel level)) return null;
        Entity entity = level.getEntity(targetId);
        return entity instanceof Mob mob && mob.isAlive() ? mob : null;
    }

    private void tickNoticing() {
        if (--phaseTicks > 0) return;
        if (wantsCloser) {
            phase = Phase.APPROACHING;
            phaseTicks = APPROACH_GIVE_UP_TICKS;
            if (wantsToOffer) {
                // The flower goes into her hand as she sets off, which is why isFree accepts it
                // during APPROACHING.
                allay.setItemInHand(InteractionHand.MAIN_HAND, AllayGifting.randomFlower(allay));
                allay.triggerAnim("movement", "pickup");
            }
        } else {
            stop(COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS));
        }
    }

    private void tickApproaching(Mob animal) {
        if (--phaseTicks <= 0) {
            // Giving up always costs the fixed 300-tick cooldown.
            stop(COOLDOWN_MIN_TICKS); // She's not getting there.
            return;
        }
        // She counts as arrived within 3.5 blocks, using plain distance here and not squared.
        if (allay.distanceTo(animal) <= COMFY_DISTANCE + 0.5) {
            phase = Phase.LINGERING;
            phaseTicks = LINGER_MIN_TICKS + allay.getRandom().nextInt(LINGER_EXTRA_TICKS);
            if (wantsToOffer) {
                // An offer replaces the linger. The linger ticks set above are later overwritten
                // by takeFlowerBack.
                phase = Phase.OFFERING;
                offerStage = OFFER_REACHING;
                offerTicks = OFFER_REACH_GIVE_UP_TICKS;
            }
            return;
        }

        // The target is refreshed every 10 ticks so she follows an animal that moves.
        if (allay.tickCount % 10 == 0) walkTo(hoverSpot(animal, 0.0));
    }

    private void tickLingering(Mob animal) {
        if (--phaseTicks <= 0) {
            stop(COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS));
            return;
        }
        if (allay.tickCount % 10 != 0) return;

        double distance = allay.distanceTo(animal);
        if (distance > TOO_FAR || distance < TOO_CLOSE) {
            walkTo(hoverSpot(animal, 0.0)); // Back to the comfortable distance.
        } else if (allay.getRandom().nextInt(4) == 0) {
            // Now and then drift a little around the animal.
            int sway = allay.getRandom().nextBoolean() ? 1 : -1;
            // She swings by 0.6 to 1.2 radians, either way around the animal.
            walkTo(hoverSpot(animal, sway * (0.6 + allay.getRandom().nextDouble() * 0.6)));
        }
    }

    /**
     * Get close to the animal with the flower, hold it out for a while, then shrug and take it back.
     */
    private void tickOffering(Mob animal) {
        AbstractModAllay a = allay;
        switch (offerStage) {
            case OFFER_REACHING -> {
                // The hover target is 1.8 blocks away across the ground, so 2.2 gives her room to
                // count as close without reaching it exactly.
                if (a.position().subtract(animal.position()).horizontalDistance() <= 2.2) {
                    // She stops so she stays put while holding the flower out. ownsWalkTarget
                    // stays set.
                    a.getNavigation().stop();
                    a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    a.triggerAnim("movement", "interact1");
                    offerStage = OFFER_HOLDING;
                    offerTicks = OFFER_HOLD_TICKS;
                } else if (--offerTicks <= 0) {
                    takeFlowerBack(animal, false); // She couldn't get close enough.
                } else if (a.tickCount % 10 == 0) {
                    walkTo(hoverSpot(animal, 0.0, OFFER_DISTANCE));
                }
            }
            case OFFER_HOLDING -> {
                if (--offerTicks <= 0) {
                    a.triggerAnim("movement", "interact2");
                    a.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.8F, 0.8F);
                    offerStage = OFFER_DONE;
                    offerTicks = OFFER_SHRUG_TICKS;
                }
            }
            default -> {
                if (--offerTicks <= 0) takeFlowerBack(animal, true);
            }
        }
    }

    /** Put the flower away and go back to lingering briefly. */
    private void takeFlowerBack(Mob animal, boolean shrug) {
        // Only a gift is removed, and anything else in her hand is kept.
        clearFlower();
        allay.playSound(SoundEvents.ALLAY_ITEM_TAKEN, 0.7F, 1.2F);
        if (shrug) {
            phase = Phase.LINGERING;
            phaseTicks = OFFER_SHRUG_TICKS;
        } else {
            phase = Phase.LINGERING;
            // After a failed reach she lingers 10 ticks, and after a shrug she lingers 40.
            phaseTicks = 10;
        }
    }

    private void clearFlower() {
        if (AllayGifting.isGift(allay.getItemInHand(InteractionHand.MAIN_HAND))) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /** A spot at {@link #COMFY_DISTANCE} from the animal, turned by {@code angleOffset} from her current direction to it, above its back. */
    private Vec3 hoverSpot(Mob animal, double angleOffset) {
        return hoverSpot(animal, angleOffset, COMFY_DISTANCE);
    }

    /** {@link #hoverSpot(Mob, double)} at a chosen distance. */
    private Vec3 hoverSpot(Mob animal, double angleOffset, double distance) {
        // The angle is taken from the animal toward her, so the spot stays on her side. For
        // example, with her due +x of the animal and no offset, the spot is 3 blocks along +x.
        Vec3 from = allay.position().subtract(animal.position());
        double angle = Math.atan2(from.z, from.x) + angleOffset;
        // For example, an animal 1.4 tall gives 0.98 + 0.4, which is 1.38 above its feet.
        double y = animal.getY() + animal.getBbHeight() * 0.7 + 0.4;
        return new Vec3(animal.getX() + Math.cos(angle) * distance,
                y,
                animal.getZ() + Math.sin(angle) * distance);
    }

    private void walkTo(Vec3 spot) {
        allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(spot, SPEED, 1));
        ownsWalkTarget = true;
    }

    private void stop(int cooldownTicks) {
        if (phase == Phase.OFFERING || phase == Phase.APPROACHING && wantsToOffer) clearFlower();
        if (ownsWalkTarget) {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
            ownsWalkTarget = false;
        }
        allay.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        if (targetId != null) {
            // Every stop, even an interruption, leaves the current animal boring for 1800 ticks.
            boredOf = targetId;
            boredTicks = SAME_ANIMAL_BORED_TICKS;
        }
        phase = Phase.NONE;
        targetId = null;
        cooldown = cooldownTicks;
    }
}
