/*
 * Turns a Strength potion into a timed buff for an allay. drink reads the potion through
 * strengthOf, merges its level and time into the stored values and starts a drinking countdown.
 * tick, on the server only, plays out the drinking first and applies the level through the allay's
 * setBuff once it ends, then counts the buff's ticks down and clears it at zero. save and load
 * keep the three counters under a "Buff" tag, so a buff or an unfinished drink survives reloading.
 */
package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayMilestones;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * A Strength potion for the allay: it gulps the potion down, then carries the
 * buff until the time runs out.
 */
final class AllayBuff {
    /** Highest buff level. */
    static final int MAX_LEVEL = 2;

    /** Ticks spent drinking. */
    static final int GULP_TICKS = 30;

    /** Ticks between drinking sounds. */
    private static final int GULP_EVERY = 8;

    private final AbstractModAllay allay;

    /** Buff level, buff ticks left, and drinking ticks left. */
    private int level;
    private int ticks;
    /**
     * While this is above zero, tick returns early, so the buff's ticks do not count down during
     * drinking.
     */
    private int gulp;

    AllayBuff(AbstractModAllay allay) {
        this.allay = allay;
    }

    /**
     * The best Strength in a drinkable potion as {@code [level, ticks]}, the
     * level capped at {@link #MAX_LEVEL}; {@code null} if it gives none.
     */
    static int[] strengthOf(ItemStack stack) {
        if (!stack.is(Items.POTION)) {
            return null;
        }
        PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
        if (contents == null) {
            return null;
        }
        int[] best = null;
        for (MobEffectInstance effect : contents.getAllEffects()) {
            if (!effect.is(MobEffects.STRENGTH)) {
                continue;
            }
            // The amplifier is zero-based: amplifier 0 gives level 1, amplifier 1 gives level 2,
            // and amplifier 3 is capped to 2.
            int lvl = Math.min(MAX_LEVEL, effect.getAmplifier() + 1);
            // An infinite effect counts as 9600 ticks, so it can still be compared with finite
            // ones.
            int time = effect.isInfiniteDuration() ? 9600 : effect.getDuration();
            if (best == null || lvl > best[0] || lvl == best[0] && time > best[1]) {
                best = new int[] { lvl, time };
            }
        }
        return best;
    }

    /**
     * Lets the allay drink a Strength potion. Returns {@code null} when the
     * item isn't such a potion or the player may not manage the allay.
     */
    InteractionResult drink(Player player, InteractionHand hand, ItemStack stack) {
        int[] strength = strengthOf(stack);
        if (strength == null) {
            return null;
        }
        // The client answers SUCCESS without checking ownership or changing any state; the server
        // decides whether the drink happens.
        if (this.allay.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // An untamed allay accepts a potion from anyone; a tame one only from a player who may
        // manage it.
        if (this.allay.isTame() && !this.allay.mayManage(player)) {
            return null;
        }
        // Level and time are each merged by maximum, not added: at level 1 with 1000 ticks,
        // drinking [2, 500] leaves level 2 with 1000 ticks. The drinking countdown always
        // restarts.
        this.level = Math.max(this.level, strength[0]);
        this.ticks = Math.max(this.ticks, strength[1]);
        this.gulp = GULP_TICKS;
        if (!player.getAbilities().instabuild) {
            player.setItemInHand(hand, ItemUtils.createFilledResult(stack, player, new ItemStack(Items.GLASS_BOTTLE), false));
        }
        AllayMilestones.award(player, "buff");
        return InteractionResult.CONSUME;
    }

    /** Plays out the drinking, then counts the buff down. */
    void tick() {
        if (!(this.allay.level() instanceof ServerLevel level)) {
            return;
        }
        if (this.gulp > 0) {
            this.gulp--;
            // With 30 gulp ticks, sounds play when the countdown reaches 24, 16 and 8; the step to
            // 0 is left to the finishing sound below.
            if (this.gulp % GULP_EVERY == 0 && this.gulp > 0) {
                this.allay.playSound(SoundEvents.GENERIC_DRINK.value(), 0.7F, 1.4F + this.allay.getRandom().nextFloat() * 0.2F);
                level.sendParticles(
                        ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, MobEffects.STRENGTH.value().getColor() | 0xFF000000),
                        this.allay.getX(), this.allay.getY() + 0.5D, this.allay.getZ(),
                        4, 0.2D, 0.2D, 0.2D, 0.0D);
            }
            if (this.gulp == 0) {
                // Both flags read the old buff before setBuff overwrites it. "bigger" needs a buff
                // already applied that the new level exceeds; "already" holds when the old buff is
                // at least the new level, and it takes priority in the message choice.
                boolean bigger = this.allay.getBuff() > 0 && this.level > this.allay.getBuff();
                boolean already = this.allay.getBuff() >= this.level;
                this.allay.setBuff(this.level);
                level.playSound(null, this.allay.blockPosition(), SoundEvents.PUFFER_FISH_BLOW_UP, SoundSource.NEUTRAL, 1.0F, 0.8F);
                level.sendParticles(ParticleTypes.POOF, this.allay.getX(), this.allay.getY() + 0.4D, this.allay.getZ(), 12, 0.3D, 0.3D, 0.3D, 0.02D);
                Player owner = this.allay.getOwner();
                if (owner != null) {
                    ActionBar.say(owner, this.allay, Component.translatable(
                            already ? "speech.allayfolks.buff_again"
                                    : bigger ? "speech.allayfolks.buff_more"
                                    : this.level >= MAX_LEVEL ? "speech.allayfolks.buff_max" : "speech.allayfolks.buff"));
                }
            }
            return;
        }
        // Pre-decrement: at 1 tick left the buff ends on this tick; at 0 nothing happens, so an
        // idle allay is never cleared again.
        if (this.ticks > 0 && --this.ticks == 0) {
            this.level = 0;
            this.allay.setBuff(0);
            level.playSound(null, this.allay.blockPosition(), SoundEvents.PUFFER_FISH_BLOW_OUT, SoundSource.NEUTRAL, 1.0F, 0.9F);
            level.sendParticles(ParticleTypes.POOF, this.allay.getX(), this.allay.getY() + 0.4D, this.allay.getZ(), 8, 0.25D, 0.25D, 0.25D, 0.01D);
            Player owner = this.allay.getOwner();
            if (owner != null) {
                ActionBar.say(owner, this.allay, Component.translatable("speech.allayfolks.buff_over"));
            }
        }
    }

    /** Buff left, ticks. */
    int ticksLeft() {
        return this.ticks;
    }

    void save(CompoundTag tag) {
        // Nothing is written when no buff time is left, and load then reads every value as 0.
        if (this.ticks > 0) {
            CompoundTag buff = new CompoundTag();
            buff.putInt("Level", this.level);
            buff.putInt("Ticks", this.ticks);
            buff.putInt("Gulp", this.gulp);
            tag.put("Buff", buff);
        }
    }

    void load(CompoundTag tag) {
        CompoundTag buff = tag.getCompoundOrEmpty("Buff");
        // Only the level is clamped, to the range 0 to MAX_LEVEL; ticks and gulp are taken as
        // stored.
        this.level = Math.max(0, Math.min(MAX_LEVEL, buff.getIntOr("Level", 0)));
        this.ticks = buff.getIntOr("Ticks", 0);
        this.gulp = buff.getIntOr("Gulp", 0);
        // While still drinking, the buff isn't applied yet.
        this.allay.setBuff(this.ticks > 0 && this.gulp == 0 ? this.level : 0);
    }
}
