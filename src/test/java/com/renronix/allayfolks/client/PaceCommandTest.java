package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** /afpace, a command of the client's own, typed as the player types a line at the start. */
class PaceCommandTest {
    @Test
    void theAnimationLineRunsInTheSinglePlayerGame() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        if (Minecraft.getInstance().getConnection() == null || Minecraft.getInstance().getConnection().serverPlayer() == null) {
            host.join("Pacer");
        }
        List<String> replies = host.command("/afpace line");
        assertTrue(replies.size() == 1 && replies.get(0).endsWith("/afpace line again = cleared"), replies.toString());
    }
}
