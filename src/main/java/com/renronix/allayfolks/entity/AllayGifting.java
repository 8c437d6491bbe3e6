package com.renronix.allayfolks.entity;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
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
}
