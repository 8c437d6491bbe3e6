package com.renronix.allayfolks.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class AllayGifting {
    // Flower exchange between two allays, kept as a small state machine on
    // each side; the partner is named by UUID and both sides must point at
    // each other for the exchange to go on.
    private static final double PARTNER_RANGE = 8; // search radius for a receiver
    private static final double GIVE_DISTANCE = 2.6; // close enough to hand the flower over
    private static final double GIVE_UP_DISTANCE = 20; // a partner that's fled is left be
    /**
     * At 20 ticks a second this is one scan per second.
     */
    private static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * With one scan a second, an eligible allay starts giving about once every 45 seconds on
     * average.
     */
    private static final int GIFT_ODDS = 45; // 1-in-N per scan for an eligible allay to give a flower
    /**
     * 240 ticks is 12 seconds to reach the receiver.
     */
    private static final int APPROACH_GIVE_UP_TICKS = 240;
    private static final int PICK_TICKS = 40; // showing off the picked flower before walking over
    private static final int HAND_OVER_TICKS = 24; // reach, then the flower changes hands
    private static final int GIVER_AFTER_TICKS = 60; // "and now it's yours" beat
    private static final int TWIRL_TICKS = 40; // the receiver's show-off at the start of the carry

    /**
     * GIVER_* steps run on the giving allay and RECEIVER_* on the receiving one; NONE is the idle
     * state.
     */
    private enum Role {NONE, GIVER_PICK, GIVER_APPROACH, GIVER_HAND_OVER, GIVER_AFTER, RECEIVER_WAIT, RECEIVER_JOY}

    /**
     * 400 ticks is 20 seconds.
     */
    private static final int KEEP_FLOWER_TICKS = 400; // the gift is carried a while, tucked away after
    private static final int GIVER_COOLDOWN_MIN_TICKS = 3600; // a few minutes before giving again
    private static final int GIVER_COOLDOWN_EXTRA_TICKS = 3600;
    /**
     * 1800 ticks is 90 seconds.
     */
    private static final int RECEIVER_COOLDOWN_TICKS = 1800;
    /**
     * 600 ticks is 30 seconds.
     */
    private static final int ABORT_COOLDOWN_TICKS = 600;
    private static final int LOOK_INTERVAL_TICKS = 5;
    private static final int LOOK_MEMORY_TICKS = 40;

    // custom-data key marking flowers handed out as gifts
    private static final String GIFT_MARK = "allayfolks_gift";

    private final AbstractModAllay allay;

    private Role role = Role.NONE;
    @Nullable
    private UUID partnerId;
    private int ticks;
    // gap before the next exchange may start, for either role; finishing an
    // exchange sets a long one, abandoning one only a short pause
    private int cooldown;

    AllayGifting(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** Whether an exchange is going on, on either side. */
    boolean isActive() {
        return role != Role.NONE;
    }

    /** A flower handed out as a gift, known by its mark. */
    static boolean isGift(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(GIFT_MARK, false);
    }

    /** A small flower picked at random, marked as a gift. */
    static ItemStack randomFlower(AbstractModAllay allay) {
        List<Holder<Item>> flowers = new ArrayList<>();
        BuiltInRegistries.ITEM.getTagOrEmpty(ItemTags.SMALL_FLOWERS).forEach(flowers::add);
        Item picked = flowers.get(allay.getRandom().nextInt(flowers.size())).value();
        ItemStack flower = new ItemStack(picked);
        CompoundTag mark = new CompoundTag();
        mark.putBoolean(GIFT_MARK, true);
        flower.set(DataComponents.CUSTOM_DATA, CustomData.of(mark));
        return flower;
    }

    /**
     * Holds the flower out to the other allay. It takes it when its hand is free and it is not
     * waiting on someone else; true when it took it.
     */
    boolean giveTo(AbstractModAllay other) {
        ItemStack flower = allay.getItemInHand(InteractionHand.MAIN_HAND);
        AllayGifting theirs = other.gifting;
        if (!isGift(flower) || other == allay || !other.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                || theirs.role != Role.NONE && !allay.getUUID().equals(theirs.partnerId)) {
            return false;
        }
        other.setItemInHand(InteractionHand.MAIN_HAND, flower);
        allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        theirs.role = Role.RECEIVER_JOY;
        theirs.partnerId = allay.getUUID();
        theirs.ticks = 0;
        other.triggerAnim("movement", "interact3");
        other.playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.2F);
        if (other.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.HEART, other.getX(), other.getY() + 0.6, other.getZ(), 3, 0.2, 0.2, 0.2, 0.0);
        }
        return true;
    }

    /** One server step of the exchange. */
    void tick() {
        if (cooldown > 0) cooldown--;
        ticks++;
        switch (role) {
            case NONE -> tryStart();
            case GIVER_PICK -> {
                if (ticks >= PICK_TICKS) next(Role.GIVER_APPROACH);
            }
            case GIVER_APPROACH -> tickApproach();
            case GIVER_HAND_OVER -> {
                AbstractModAllay partner = partner();
                lookAt(partner);
                if (ticks < HAND_OVER_TICKS) return;
                if (partner != null && giveTo(partner)) {
                    next(Role.GIVER_AFTER);
                } else {
                    abort();
                }
            }
            case GIVER_AFTER -> {
                if (ticks >= GIVER_AFTER_TICKS) {
                    end(GIVER_COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(GIVER_COOLDOWN_EXTRA_TICKS));
                }
            }
            case RECEIVER_WAIT -> {
                AbstractModAllay giver = partner();
                // Both sides must still point at each other.
                if (giver == null || !allay.getUUID().equals(giver.gifting.partnerId)) {
                    end(ABORT_COOLDOWN_TICKS);
                } else {
                    lookAt(giver);
                }
            }
            case RECEIVER_JOY -> {
                if (ticks == TWIRL_TICKS) allay.triggerAnim("movement", "interact1");
                if (ticks >= KEEP_FLOWER_TICKS || !isGift(allay.getItemInHand(InteractionHand.MAIN_HAND))) {
                    if (isGift(allay.getItemInHand(InteractionHand.MAIN_HAND))) {
                        allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    }
                    end(RECEIVER_COOLDOWN_TICKS);
                }
            }
        }
    }

    /** Now and then an idle allay with a free hand picks a flower for a neighbour. */
    private void tryStart() {
        if (cooldown > 0 || allay.tickCount % SCAN_INTERVAL_TICKS != 0) return;
        if (!isIdle(allay) || allay.getRandom().nextInt(GIFT_ODDS) != 0) return;
        List<AbstractModAllay> near = allay.level().getEntitiesOfClass(AbstractModAllay.class,
                allay.getBoundingBox().inflate(PARTNER_RANGE),
                other -> other != allay && other.isAlive() && other.gifting.role == Role.NONE
                        && other.gifting.cooldown == 0 && isIdle(other));
        AbstractModAllay partner = near.stream()
                .min(Comparator.comparingDouble(other -> other.distanceToSqr(allay))).orElse(null);
        if (partner == null) return;
        partnerId = partner.getUUID();
        partner.gifting.partnerId = allay.getUUID();
        partner.gifting.role = Role.RECEIVER_WAIT;
        partner.gifting.ticks = 0;
        allay.setItemInHand(InteractionHand.MAIN_HAND, randomFlower(allay));
        allay.triggerAnim("movement", "pickup");
        next(Role.GIVER_PICK);
    }

    private void tickApproach() {
        AbstractModAllay partner = partner();
        if (partner == null || ticks > APPROACH_GIVE_UP_TICKS
                || allay.distanceToSqr(partner) > GIVE_UP_DISTANCE * GIVE_UP_DISTANCE) {
            abort();
            return;
        }
        if (allay.distanceToSqr(partner) <= GIVE_DISTANCE * GIVE_DISTANCE) {
            allay.getNavigation().stop();
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            next(Role.GIVER_HAND_OVER);
            return;
        }
        allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                new WalkTarget(new EntityTracker(partner, false), 1.0F, 2));
        lookAt(partner);
    }

    private void lookAt(@Nullable Entity other) {
        if (other == null || ticks % LOOK_INTERVAL_TICKS != 0) return;
        allay.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET, new EntityTracker(other, true), LOOK_MEMORY_TICKS);
        allay.getLookControl().setLookAt(other);
    }

    /** The partner, when it is still loaded in this level. */
    @Nullable
    private AbstractModAllay partner() {
        return partnerId != null && allay.level() instanceof ServerLevel level
                && level.getEntity(partnerId) instanceof AbstractModAllay other && other.isAlive() ? other : null;
    }

    private void next(Role step) {
        role = step;
        ticks = 0;
    }

    /** Gives up: the flower is dropped from the hand and the partner let go. */
    private void abort() {
        if (isGift(allay.getItemInHand(InteractionHand.MAIN_HAND))) {
            allay.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        AbstractModAllay partner = partner();
        if (partner != null && allay.getUUID().equals(partner.gifting.partnerId)) {
            partner.gifting.end(ABORT_COOLDOWN_TICKS);
        }
        end(ABORT_COOLDOWN_TICKS);
    }

    private void end(int pause) {
        role = Role.NONE;
        partnerId = null;
        ticks = 0;
        cooldown = pause;
    }

    /** Free for a flower: an empty hand and nothing else going on. */
    private static boolean isIdle(AbstractModAllay a) {
        return a.getItemInHand(InteractionHand.MAIN_HAND).isEmpty() && !a.isPerched() && !a.isPassenger()
                && !a.isSleeping() && !a.isDancing() && !a.isCurious() && !a.hasJob() && !a.isGuiding()
                && !a.isJoyriding() && !a.isTrader() && !a.isDeadOrDying();
    }
}
