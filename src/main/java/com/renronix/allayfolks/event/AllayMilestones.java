/*
 * Stores per-player progress in one CompoundTag attachment. The tag holds a "Done" compound of
 * milestone flags, "Tip.<name>" counters, a "ScreenTips" bitmask and a "TipsOff" flag. Every
 * writer reads the tag through data, changes it, then stores it back with setData. Milestone flags
 * are written only in award, which also fires the trigger. check turns a companion's current state
 * into award calls, then hands over to AllayUnlocks.
 */
package com.renronix.allayfolks.event;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.criterion.ContextAwarePredicate;
import net.minecraft.advancements.criterion.EntityPredicate;
import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Per-player milestones and tip counters, kept in a player attachment that is copied on death.
 * Awarding a milestone fires the {@code allayfolks:milestone} criterion trigger.
 */
public final class AllayMilestones {
    /**
     * Each key is both an entry in the "Done" compound and the string an advancement criterion
     * must give in its "milestone" field.
     */
    public static final String TAME = "tame";
    public static final String SCREEN = "screen";
    public static final String HOME = "home";
    public static final String JOB = "job";
    public static final String WORK_CHEST = "work_chest";
    public static final String NAME = "name";
    public static final String HELMET = "helmet";
    public static final String COSTUME = "costume";
    public static final String PERCH = "perch";
    public static final String JAR = "jar";
    public static final String TWO_ALLAYS = "two_allays";
    public static final String ALL_KINDS = "all_kinds";
    public static final String ROSTER = "roster";
    public static final String COMPASS = "compass";
    public static final String REPAIR = "repair";
    public static final String GUIDED = "guided";
    public static final String BUFF = "buff";

    /**
     * Every allay kind; owning all of them earns {@link #ALL_KINDS}.
     */
    public static final List<String> KINDS = List.of("axolotl", "basic", "mushroom", "sculk", "slime",
            "undead", "bee", "ender", "blaze", "golem");

    private AllayMilestones() {}

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES = DeferredRegister
            .create(NeoForgeRegistries.ATTACHMENT_TYPES, "allayfolks");

    /**
     * Starts as an empty CompoundTag, is saved under the codec field "value", and copyOnDeath
     * carries it to the respawned player.
     */
    private static final DeferredHolder<AttachmentType<?>, AttachmentType<CompoundTag>> DATA = ATTACHMENT_TYPES
            .register("allay_milestones", () -> AttachmentType.builder(() -> new CompoundTag())
                    .serialize(CompoundTag.CODEC.fieldOf("value"))
                    .copyOnDeath()
                    .build());

    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS = DeferredRegister
            .create(Registries.TRIGGER_TYPE, "allayfolks");

    public static final DeferredHolder<CriterionTrigger<?>, Trigger> TRIGGER = TRIGGERS.register("milestone",
            Trigger::new);

    /**
     * Callers that change the returned tag pass it back through setData afterward.
     */
    static CompoundTag data(Player player) {
        return player.getData(DATA);
    }

    /**
     * Only the key's presence counts; the stored boolean is never read.
     */
    public static boolean has(Player player, String milestone) {
        return data(player).getCompoundOrEmpty("Done").contains(milestone);
    }

    /**
     * Grants a milestone: writes the flag and fires the trigger, both server-side. No-op on the
     * client and for ones already held.
     */
    public static void award(Player player, String milestone) {
        // The has check keeps a held milestone from firing the trigger a second time.
        if (!(player instanceof ServerPlayer sp) || has(player, milestone)) {
            return;
        }
        CompoundTag data = data(player);
        // When "Done" is absent this tag is new and empty, so the put on the next lines is what
        // attaches it to data.
        CompoundTag done = data.getCompoundOrEmpty("Done");
        done.putBoolean(milestone, true);
        data.put("Done", done);
        player.setData(DATA, data);
        TRIGGER.get().trigger(sp, milestone);
    }

    /**
     * Awards the owner every milestone the companion's current state earns, then lets the unlocks
     * award and announce theirs.
     */
    public static void check(AbstractModAllay allay) {
        if (!(allay.getOwner() instanceof ServerPlayer sp)) {
            return;
        }
        // Any allay with an online server-side owner earns TAME, whatever its other state.
        award(sp, TAME);
        if (allay.getHomePos() != null) {
            award(sp, HOME);
        }
        if (allay.getChosenJob() != null) {
            award(sp, JOB);
        }
        if (allay.getWorkChest() != null) {
            award(sp, WORK_CHEST);
        }
        if (allay.hasCustomName()) {
            award(sp, NAME);
        }
        if (AbstractModAllay.isHelmet(allay.getItemBySlot(EquipmentSlot.HEAD))) {
            award(sp, HELMET);
        }
        if (allay.hasCostumePumpkin()) {
            award(sp, COSTUME);
        }
        if (allay.isPerched()) {
            award(sp, PERCH);
        }

        // Unlock handling runs only after every milestone award above.
        AllayUnlocks.awardEarned(sp);
        AllayUnlocks.tellNew(sp, allay);

        // Once ALL_KINDS is held, neither roster check runs again.
        if (!has(sp, ALL_KINDS)) {
            AllayRoster roster = AllayRoster.get(sp.level().getServer());
            // For example, an owner with one allay on the roster gets nothing here; a second allay
            // earns TWO_ALLAYS.
            if (roster.count(sp.getUUID()) >= 2) {
                award(sp, TWO_ALLAYS);
            }
            // Every one of the ten KINDS must appear among the owner's roster kinds; extra kinds
            // don't matter.
            if (roster.kindsOf(sp.getUUID()).containsAll(KINDS)) {
                award(sp, ALL_KINDS);
            }
        }
    }

    /**
     * A counter never written reads as 0.
     */
    static int tipCount(Player player, String tip) {
        return data(player).getIntOr("Tip." + tip, 0);
    }

    static void countTip(Player player, String tip) {
        CompoundTag data = data(player);
        // The first call for tip "perch" writes Tip.perch = 1; the next writes 2.
        data.putInt("Tip." + tip, data.getIntOr("Tip." + tip, 0) + 1);
        player.setData(DATA, data);
    }

    public static boolean tipsOff(Player player) {
        return data(player).getBooleanOr("TipsOff", false);
    }

    public static void setTipsOff(Player player, boolean off) {
        CompoundTag data = data(player);
        data.putBoolean("TipsOff", off);
        player.setData(DATA, data);
    }

    /**
     * Clears every tip counter, the seen screen tips and the tips-off flag, so tips show again.
     */
    public static void resetTips(Player player) {
        CompoundTag data = data(player);
        // Iterates over a copy of the keys, because removing from the tag while looping over its
        // own key set would change the set under the loop.
        for (String key : Set.copyOf(data.keySet())) {
            if (key.startsWith("Tip.")) {
                data.remove(key);
            }
        }
        data.remove("ScreenTips");
        data.remove("TipsOff");
        player.setData(DATA, data);
    }

    /** Which first-look pages have been shown, as a bitmask over the tab order; everything, if off. */
    public static int screenTipsSeen(Player player) {
        // 0xFF sets the low eight bits, so with tips off tabs 0 to 7 all read as seen.
        return tipsOff(player) ? 0xFF : data(player).getIntOr("ScreenTips", 0);
    }

    public static void markScreenTipsSeen(Player player, int tab) {
        CompoundTag data = data(player);
        // The tab index picks the bit: with 0b001 stored and tab 2, the result is 0b101.
        data.putInt("ScreenTips", data.getIntOr("ScreenTips", 0) | (1 << tab));
        player.setData(DATA, data);
    }

    /**
     * Fires with the milestone key; an instance matches when its milestone equals the one awarded.
     */
    public static final class Trigger extends SimpleCriterionTrigger<Trigger.Instance> {
        @Override
        public Codec<Instance> codec() {
            return Instance.CODEC;
        }

        /**
         * Matches instances whose milestone string equals this one exactly, so keys are
         * case-sensitive.
         */
        void trigger(ServerPlayer player, String milestone) {
            trigger(player, i -> i.milestone().equals(milestone));
        }

        public record Instance(Optional<ContextAwarePredicate> player, String milestone)
                implements SimpleInstance {
            /**
             * The "player" entity predicate is optional and "milestone" is required.
             */
            public static final Codec<Instance> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    EntityPredicate.ADVANCEMENT_CODEC.optionalFieldOf("player").forGetter(Instance::player),
                    Codec.STRING.fieldOf("milestone").forGetter(Instance::milestone)
            ).apply(instance, Instance::new));
        }
    }

    /**
     * The allay's owner, if online on this server.
     */
    @Nullable
    public static ServerPlayer ownerOf(AbstractModAllay allay) {
        // Null when the allay has no owner id, its level has no server, or the owner isn't in the
        // player list.
        UUID owner = allay.getOwnerId();
        return owner != null && allay.level().getServer() != null
                ? allay.level().getServer().getPlayerList().getPlayer(owner) : null;
    }
}
