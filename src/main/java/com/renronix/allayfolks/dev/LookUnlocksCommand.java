/*
 * Registers a developer-only command tree under "allayfolks looks" that lets a gamemaster-level
 * player change their own look-unlock counters held by AllayUnlocks. The earn command raises
 * counters to each goal's target, progress sets one counter to a chosen value, and reset clears
 * them all. Goal ids are read from AllayUnlocks.GOALS once, when commands register, and feed the
 * tab suggestions; "all" is offered only for earn. After writing counts with setForDev, both earn
 * and progress call awardEarned so the new counts take effect at once.
 */
package com.renronix.allayfolks.dev;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.colony.AllayUnlocks.Goal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Developer commands for earning, setting and resetting look unlocks quickly.
 * Only registered outside production.
 */
public final class LookUnlocksCommand {

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Returning before touching the dispatcher means production has no "looks" branch at all,
        // not merely a hidden one.
        if (FMLEnvironment.isProduction()) return;
        List<String> ids = new ArrayList<>();
        for (Goal goal : AllayUnlocks.GOALS) {
            ids.add(goal.id());
        }
        // A separate copy is needed so that adding "all" leaves ids, which progress suggests,
        // without it.
        List<String> idsAndAll = new ArrayList<>(ids);
        idsAndAll.add("all");
        // Brigadier merges a second registration of the same literal, so this tree and the
        // costumes tree share one "allayfolks" root; the permission check sits on "looks", not on
        // the root.
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("looks")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        // /allayfolks looks earn <id or all>: done.
                        .then(Commands.literal("earn")
                                .then(Commands.argument("look", StringArgumentType.word())
                                        .suggests((context, builder) ->
                                                SharedSuggestionProvider.suggest(idsAndAll, builder))
                                        .executes(context -> earn(
                                                context.getSource().getPlayerOrException(),
                                                StringArgumentType.getString(context, "look")))))
                        // /allayfolks looks progress <id> <n>: set one count by hand.
                        .then(Commands.literal("progress")
                                .then(Commands.argument("look", StringArgumentType.word())
                                        .suggests((context, builder) ->
                                                SharedSuggestionProvider.suggest(ids, builder))
                                        .then(Commands.argument("n", IntegerArgumentType.integer(0))
                                                .executes(context -> progress(
                                                        context.getSource().getPlayerOrException(),
                                                        StringArgumentType.getString(context, "look"),
                                                        IntegerArgumentType.getInteger(context, "n"))))))
                        // /allayfolks looks reset: lock every look again, counts and marks.
                        .then(Commands.literal("reset")
                                .executes(context -> reset(context.getSource().getPlayerOrException())))));
    }

    /**
     * Resolves "all" to every goal or one id to its goal, then raises each goal's counter to at
     * least its target. Math.max keeps a higher count: with target 5, a count of 12 stays 12 and a
     * count of 2 becomes 5. The return value is the number of goals touched, or 0 for an unknown
     * id, and becomes the command's result.
     */
    private static int earn(ServerPlayer player, String id) {
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        List<Goal> goals = new ArrayList<>();
        if ("all".equals(id)) {
            goals.addAll(AllayUnlocks.GOALS);
        } else {
            Goal goal = AllayUnlocks.goal(id);
            if (goal == null) {
                player.sendSystemMessage(Component.literal("No look called " + id));
                return 0;
            }
            goals.add(goal);
        }
        for (Goal goal : goals) {
            int count = unlocks.count(player.getUUID(), goal.counter());
            unlocks.setForDev(player.getUUID(), goal.counter(), Math.max(count, goal.target()));
        }
        // Called once, after every counter is written, so it sees all the new counts together.
        AllayUnlocks.awardEarned(player);
        player.sendSystemMessage(Component.literal("Earned " + goals.size()
                + " look(s): open an allay's Look window and click the padlock."));
        return goals.size();
    }

    /**
     * Unlike earn, this writes n exactly with no Math.max, so it can lower a count; the integer(0)
     * argument type already rejects negatives.
     */
    private static int progress(ServerPlayer player, String id, int n) {
        Goal goal = AllayUnlocks.goal(id);
        if (goal == null) {
            player.sendSystemMessage(Component.literal("No look called " + id));
            return 0;
        }
        AllayUnlocks unlocks = AllayUnlocks.get(player.level().getServer());
        unlocks.setForDev(player.getUUID(), goal.counter(), n);
        AllayUnlocks.awardEarned(player);
        // The "(earned)" suffix is read after awardEarned has run, so it reflects the new count:
        // with n 3 and target 5 the message is "id: 3/5" with no suffix.
        player.sendSystemMessage(Component.literal(id + ": " + n + "/" + goal.target()
                + (unlocks.isEarned(player.getUUID(), goal) ? " (earned)" : "")));
        return 1;
    }

    /**
     * Clears only the calling player's data, and awardEarned is not called afterwards.
     */
    private static int reset(ServerPlayer player) {
        AllayUnlocks.get(player.level().getServer()).clearForTests(player.getUUID());
        player.sendSystemMessage(Component.literal("Every look locked again, marks cleared."));
        return 1;
    }
}
