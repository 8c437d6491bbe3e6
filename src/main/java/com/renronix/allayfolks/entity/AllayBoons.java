package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.registry.ModEffects;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * Boons an allay companion gives its owner. Each boon is a marker effect with
 * an icon plus hidden ambient effects that do the work; all are short and
 * kept topped up while the allay keeps giving them.
 */
public final class AllayBoons {
    /** Duration of every given effect. */
    private static final int EFFECT_TICKS = 50;

    /** Effects with less time left than this get renewed. */
    private static final int REFRESH_BELOW_TICKS = 25;

    /** Companion range, in blocks. */
    public static final double COMPANION_RANGE = 16.0D;

    /**
     * One boon: its id, the marker effect shown to the player, and the hidden
     * effects that do the work (possibly none).
     */
    public enum Boon {
        /**
         * Markers should be unique per boon, since ofMarker returns the first match.
         */
        AIR_BUBBLE("air_bubble",    ModEffects.AIR_BUBBLE,    MobEffects.WATER_BREATHING, MobEffects.DOLPHINS_GRACE),
        BOAT_PUSH("boat_push",      ModEffects.BOAT_PUSH,     ModEffects.BOAT_PUSHING),
        JELLY_BOOTS("jelly_boots",  ModEffects.JELLY_BOOTS),
        SCULK_VEIL("sculk_veil",    ModEffects.SCULK_VEIL),

        SPORE_FRIEND("spore_friend", ModEffects.SPORE_FRIEND),
        BEE_FRIEND("bee_friend",     ModEffects.BEE_FRIEND),
        PEARL_MAKER("pearl_maker",   ModEffects.PEARL_MAKER),
        FIRE_WARD("fire_ward",       ModEffects.FIRE_WARD),
        FIRE_THORNS("fire_thorns",   ModEffects.FIRE_THORNS),
        GRAVE_GUARD("grave_guard",   ModEffects.GRAVE_GUARD),
        VILLAGE_REPUTATION("village_reputation", ModEffects.VILLAGE_REPUTATION, MobEffects.HERO_OF_THE_VILLAGE),
        IRON_HIDE("iron_hide",      ModEffects.IRON_HIDE),
        CLOUD_STEP("cloud_step",    ModEffects.CLOUD_STEP),
        FAIRY_RING("fairy_ring",    ModEffects.FAIRY_RING),
        ECHO_PULSE("echo_pulse",    ModEffects.ECHO_PULSE),
        BLINK("blink",              ModEffects.BLINK),
        SPRING_JUMP("spring_jump",  ModEffects.SPRING_JUMP),
        LAVA_CRUST("lava_crust",    ModEffects.LAVA_CRUST),
        SHOCKWAVE("shockwave",      ModEffects.SHOCKWAVE),
        PLAY_DEAD("play_dead",      ModEffects.PLAY_DEAD, ModEffects.PLAYING_DEAD),
        POLLEN("pollen",            ModEffects.POLLEN),
        LAST_STAND("last_stand",    ModEffects.LAST_STAND),
        GHOST_FORM("ghost_form",    ModEffects.GHOST_FORM, ModEffects.GHOSTING);

        private final String id;
        private final Holder<MobEffect> marker;
        private final List<Holder<MobEffect>> parts;

        @SafeVarargs
        Boon(String id, Holder<MobEffect> marker, Holder<MobEffect>... parts) {
            this.id = id;
            this.marker = marker;
            // List.of makes an unmodifiable copy and throws on a null part.
            this.parts = List.of(parts);
        }

        /** Translation key of the boon's name. */
        public String descriptionId() {
            return "boon.allayfolks." + this.id;
        }

        /** Translation key of the hint for when the boon applies. */
        public String whenId() {
            return descriptionId() + ".when";
        }

        /** The hidden effects given with the boon. */
        public List<Holder<MobEffect>> parts() {
            return this.parts;
        }

        public Holder<MobEffect> marker() {
            return this.marker;
        }

        /** Whether every part, or the marker if there are none, is present as a boon effect. */
        public boolean isActive(Player player) {
            // A boon with no parts is judged by its marker alone.
            return (this.parts.isEmpty() ? List.of(this.marker) : this.parts).stream().allMatch(part -> {
                MobEffectInstance instance = player.getEffect(part);
                // The same effect from elsewhere, such as a potion with particles, does not count
                // as this boon.
                return instance != null && AllayBoons.isBoons(instance);
            });
        }

        /** The boon with this marker, or null. */
        @Nullable
        public static Boon ofMarker(Holder<MobEffect> effect) {
            for (Boon boon : values()) {
                if (boon.marker.is(effect)) {
                    return boon;
                }
            }
            return null;
        }
    }

    private AllayBoons() { }

    /** Gives or renews a boon's parts, then its marker. */
    public static void give(Player player, Boon boon) {
        // Parts go before the marker; ready() then adds the companion effect.
        for (Holder<MobEffect> part : boon.parts) {
            topUp(player, part, false);
        }
        ready(player, boon);
    }

    /** Gives or renews a boon's marker and marks the player as a companion. */
    public static void ready(Player player, Boon boon) {
        // Only the marker shows an icon; parts and ALLAY_BOONS stay hidden.
        topUp(player, boon.marker, true);

        markCompanion(player);
    }

    /** Marks the player as having an allay companion. */
    public static void markCompanion(Player player) {
        topUp(player, ModEffects.ALLAY_BOONS, false);
    }

    /**
     * Whether {@code instance} is a hidden part of some boon while the player
     * has allay boons.
     */
    public static boolean isBoonPart(Player player, MobEffectInstance instance) {
        // The effect must look like a boon effect, hide its icon, belong to some boon's parts, and
        // the player must have ALLAY_BOONS.
        return isBoons(instance) && !instance.showIcon() && player.hasEffect(ModEffects.ALLAY_BOONS)
                && Arrays.stream(Boon.values()).anyMatch(boon -> boon.parts.contains(instance.getEffect()));
    }

    /** Boon effects are ambient and show no particles. */
    private static boolean isBoons(MobEffectInstance instance) {
        // This matches what topUp adds: ambient true, visible false.
        return instance.isAmbient() && !instance.isVisible();
    }

    /** Gives {@code effect}, or renews it when its icon state differs or it is about to run out. */
    private static void topUp(Player player, Holder<MobEffect> effect, boolean icon) {
        MobEffectInstance current = player.getEffect(effect);
        // A 50-tick effect is renewed once fewer than 25 ticks are left, about every 26 ticks. An
        // infinite one is only replaced when its icon state differs.
        if (current == null || current.showIcon() != icon || !current.isInfiniteDuration() && current.getDuration() < REFRESH_BELOW_TICKS) {
            // Amplifier 0, ambient, no particles, with an icon only for markers.
            player.addEffect(new MobEffectInstance(effect, EFFECT_TICKS, 0, true, false, icon));
        }
    }
}
