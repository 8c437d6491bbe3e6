/*
 * Builds a bare server with one overworld level and a player, registers LookUnlocksCommand into a
 * fresh dispatcher, and drives the looks command from a permission 2 source bound to that level
 * and player. Using the first goal in AllayUnlocks.GOALS, it sets the goal's counter to one below
 * its target. It then checks the stored count, that the goal stays unearned, that an unknown look
 * is rejected, and that a reset clears the count.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.renronix.allayfolks.colony.AllayUnlocks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /allayfolks looks progress|reset set a player's look counters by hand. */
class LookUnlocksCommandTest {
    @Test
    void progressSetsOneCounterAndResetClearsIt(@TempDir Path dir) throws Exception {
        MinecraftServer server = new MinecraftServer(RegistryAccess.EMPTY, dir);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, server.registryAccess(), 0L);
        server.addLevel(level);
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Dev"));
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        new LookUnlocksCommand().onRegisterCommands(new RegisterCommandsEvent(commands));
        // The withLevel and withEntity calls fill in the level and player that DevCommandSources
        // leaves null, giving the command a player whose counters it can set.
        CommandSourceStack source = DevCommandSources.source(2, new ArrayList<>()).withLevel(level).withEntity(player);

        AllayUnlocks.Goal goal = AllayUnlocks.GOALS.get(0);
        // Below the target, so nothing is earned.
        assertEquals(1, commands.execute("allayfolks looks progress " + goal.id() + " " + (goal.target() - 1), source));
        AllayUnlocks unlocks = AllayUnlocks.get(server);
        // The counter is looked up by goal.counter(), not by the goal id that the command was
        // typed with.
        assertEquals(goal.target() - 1, unlocks.count(player.getUUID(), goal.counter()));
        assertFalse(unlocks.isEarned(player.getUUID(), goal));
        // An unknown look changes nothing.
        assertEquals(0, commands.execute("allayfolks looks progress nosuchlook 3", source));

        commands.execute("allayfolks looks reset", source);
        // The unlocks object was fetched once before the reset and is read again here, so the
        // reset has to change that same instance.
        assertEquals(0, unlocks.count(player.getUUID(), goal.counter()));
    }
}
