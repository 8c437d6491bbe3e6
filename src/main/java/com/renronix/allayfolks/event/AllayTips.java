package com.renronix.allayfolks.event;

import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Occasionally, a tip about one big feature the player hasn't found yet. */
public class AllayTips {
    /** Tips per feature we'll ever say; gap between any two tips. */
    static final int TIMES = 3;
    /**
     * 60 * 20 * 4 = 4800 ticks, four minutes at 20 ticks a second. 4 * 20 is four seconds and 20 *
     * 20 is twenty.
     */
    static final int GAP_TICKS = 60 * 20 * 4;
    private static final int AFTER_TAMING_TICKS = 4 * 20;
    private static final int AFTER_JOINING_TICKS = 20 * 20;

    /**
     * Looks once a second. 8 * 20 keeps the bubble up for eight seconds.
     */
    private static final int LOOK_EVERY = 20;
    private static final int BUBBLE_TICKS = 8 * 20;
    private static final double SIGHT_RANGE = 12;

    /** How directly they must be looked at (within a 60 degree half-angle cone), unless we're really close. */
    private static final double IN_VIEW_DOT = 0.5;

    /** Test switch to skip the quiet periods. */
    public static boolean noWaiting = false;

    /** Rolling cooldown per player. Absence ≠ expired; joining arms one too.
     *  In-memory only. */
    private static final Map<UUID, Long> QUIET_UNTIL = new HashMap<>();

    /** Defers tips: don't talk for AFTER_TAMING_TICKS yet. */
    public static void soon(Player player) {
        // Overwrites any pending quiet period, so taming can also cut a four-minute gap down to
        // four seconds.
        QUIET_UNTIL.put(player.getUUID(), player.level().getGameTime() + AFTER_TAMING_TICKS);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // With the entry gone, the next join arms the twenty-second wait again through
        // computeIfAbsent in tick.
        QUIET_UNTIL.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // tickCount is per player, so different players are checked on different ticks.
        if (p.tickCount % LOOK_EVERY != 0) return;
        tick(p);
    }

    /** Returns the tip it served; null if we stayed mum. */
    @Nullable
    public static String tick(ServerPlayer p) {
        if (AllayMilestones.tipsOff(p)) return null;
        // Don't talk over a greeting.
        if (ThankYouGreeting.isGreeting(p)) return null;
        if (p.isSpectator()) return null;

        // The checks above return before any entry exists, so the join wait starts from the first
        // tick that gets this far, not from logging in.
        long now = p.level().getGameTime();
        // Absent = unseen: arm the quiet period rather than speaking.
        long due = QUIET_UNTIL.computeIfAbsent(p.getUUID(), id -> now + AFTER_JOINING_TICKS);
        // noWaiting skips the wait, but the entry is still armed and later updated.
        if (!noWaiting && now < due) return null;

        AbstractModAllay allay = ownAllayInView(p);
        // With no allay here, or no tip due below, the cooldown is left alone, so it tries again a
        // second later.
        if (allay == null) return null;

        String tip = tipFor(p, allay);
        if (tip == null) return null;
        // Count only what's actually said.

        AllayMilestones.countTip(p, tip);
        // The four-minute gap starts from the tip just counted and shown.
        QUIET_UNTIL.put(p.getUUID(), now + GAP_TICKS);

        ActionBar.say(p, allay, speech(tip), BUBBLE_TICKS);
        return tip;
    }

    /** The first step this player hasn't taken yet, as long as it hasn't
     *  been told TIMES times already; else null. */
    @Nullable
    static String tipFor(ServerPlayer p, AbstractModAllay near) {
        // The first missing milestone decides, in this order. If its tip is used up, null comes
        // back and later steps aren't tried. The milestone "screen" goes with the tip "open".
        if (!AllayMilestones.has(p, "screen")) return due(p, "open");
        // Home and job look at the allay in view, not at the player's other allays.
        if (near.getHomePos() == null && !AllayMilestones.has(p, "home")) return due(p, "home");
        if (near.getHomePos() != null && near.getChosenJob() == null
                && !AllayMilestones.has(p, "job")) return due(p, "job");
        // The roster is only worth mentioning once there are two or more.
        if (!AllayMilestones.has(p, "roster")
                && AllayRoster.get(p.level().getServer()).count(p.getUUID()) >= 2) {
            return due(p, "roster");
        }
        return null;
    }

    @Nullable
    private static String due(Player p, String tip) {
        // Counts 0, 1 and 2 pass, so each tip is said at most three times.
        return AllayMilestones.tipCount(p, tip) < TIMES ? tip : null;
    }

    static Component speech(String tip) {
        // The tip name completes the key, e.g. "speech.allayfolks.tip.home". Only the roster tip
        // shows the roster key binding.
        return switch (tip) {
            case "roster" -> Component.translatable("speech.allayfolks.tip.roster",
                    Component.keybind("key.allayfolks.roster"));
            default -> Component.translatable("speech.allayfolks.tip." + tip,
                    Component.keybind("key.allayfolks.interact"));
        };
    }

    @Nullable
    private static AbstractModAllay ownAllayInView(ServerPlayer p) {
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f); // unit length, so dot = cos angle

        AbstractModAllay best = null;
        double bestDist = Double.MAX_VALUE;
        // A box inflated by 12, so its corners reach past 12 blocks. Distance is measured eye to
        // eye below.
        for (AbstractModAllay a : p.level().getEntitiesOfClass(
                AbstractModAllay.class,
                p.getBoundingBox().inflate(SIGHT_RANGE),
                a -> a.isAlive()
                        && a.isOwnedBy(p)
                        && !a.isPerched()
        )) {
            Vec3 toward = a.getEyePosition().subtract(eye);
            double dist = toward.length();
            // Anything no nearer than the best so far is dropped before the cone and sight checks.
            if (dist >= bestDist) continue;
            // really close counts as "what you see, without even looking"
            if (dist >= 2.0 && toward.normalize().dot(look) <= IN_VIEW_DOT) continue;
            // Walls still hide even a very close allay.
            if (!p.hasLineOfSight(a)) continue;
            bestDist = dist;
            best = a;
        }
        return best;
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // No permission is required, so any player can switch tips for themselves.
        // getPlayerOrException fails for sources that aren't players.
        event.getDispatcher().register(
                Commands.literal("allayfolks")
                        .then(Commands.literal("tips")
                                .then(Commands.literal("off").executes(ctx -> {
                                    AllayMilestones.setTipsOff(ctx.getSource().getPlayerOrException(), true);
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable("message.allayfolks.tips_off"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("on").executes(ctx -> {
                                    AllayMilestones.setTipsOff(ctx.getSource().getPlayerOrException(), false);
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable("message.allayfolks.tips_on"), false);
                                    return 1;
                                }))
                                .then(Commands.literal("reset").executes(ctx -> {
                                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                                    AllayMilestones.resetTips(p);
                                    // Dropping the cooldown too means the twenty-second join wait
                                    // comes before the first tip again.
                                    QUIET_UNTIL.remove(p.getUUID());
                                    ctx.getSource().sendSuccess(
                                            () -> Component.translatable("message.allayfolks.tips_reset"), false);
                                    return 1;
                                })
                ))
        );
    }
}
