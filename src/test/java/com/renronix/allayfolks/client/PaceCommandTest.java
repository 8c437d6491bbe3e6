package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;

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
        // One allay for each animation of the basic allay's animation file.
        assertTrue(replies.size() == 1 && replies.get(0).startsWith("(chat) 23 animations in ")
                && replies.get(0).endsWith("/afpace line again = cleared"), replies.toString());
        // The player turns to the nearest allay of the line and asks what it plays.
        host.tick(1);
        LocalPlayer player = Minecraft.getInstance().player;
        AbstractModAllay allay = StreamSupport.stream(Minecraft.getInstance().level.entitiesForRendering().spliterator(),
                false).filter(e -> e instanceof AbstractModAllay && e.hasCustomName()).map(e -> (AbstractModAllay) e)
                .min(Comparator.comparingDouble(player::distanceTo)).orElseThrow();
        player.lookAt(EntityAnchorArgument.Anchor.EYES, allay.getBoundingBox().getCenter());
        // Its movement controller runs as it is drawn, and plays the animation it is named after.
        host.tick(10);
        List<String> playing = host.command("/afpace this");
        assertTrue(playing.size() == 1 && playing.get(0).startsWith("(chat) " + allay.getCustomName().getString() + " ×")
                && playing.get(0).endsWith(" - on movement"), playing.toString());
        // The gallery on that allay: the right arrow steps to its next animation, shown in the action bar.
        host.command("/afpace gallery");
        Minecraft.getInstance().keyboardHandler.keyPress(79, true);
        host.tick(1);
        Minecraft.getInstance().keyboardHandler.keyPress(79, false);
        Component bar = Minecraft.getInstance().gui.overlayMessage();
        String shown = bar == null ? "nothing" : bar.getString();
        assertTrue(shown.matches("2/23  \\w+ ×[0-9.]+ \\w+"), shown);
        host.command("/afpace gallery");
    }
}
