/*
 * Checks that the roster key still opens AllayRosterScreen for a player who tamed an allay, left
 * and joined again. The client disconnects first, so the first join starts from no session. The
 * allay is tamed before the player leaves, so the ownership has to survive the rejoin for the key
 * to open the roster.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renronix.allayfolks.client.screen.AllayRosterScreen;
import com.renronix.allayfolks.entity.Allays;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** The roster key of a player who comes back to the game with an allay of theirs. */
class RosterKeyTest {
    private static final int ROSTER_KEY = 14;

    @Test
    void theRosterKeyOpensTheRosterAfterALogin() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        // Starting from a disconnected client means both joins below go through a full login.
        minecraft.disconnectFromWorld(Component.empty());
        ServerPlayer keeper = host.join("Keeper");
        Allays.tamedBy(keeper);
        host.leave(keeper);
        host.tick(1);

        host.join("Keeper");
        host.tick(1);
        minecraft.keyboardHandler.keyPress(ROSTER_KEY, true);
        minecraft.keyboardHandler.keyPress(ROSTER_KEY, false);
        host.tick(3);
        assertInstanceOf(AllayRosterScreen.class, minecraft.gui.screen());
        // Clearing the screen leaves the singleton client with nothing open afterwards.
        minecraft.gui.setScreen(null);
    }
}
