package com.renronix.allayfolks.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** Ghost Form: a ghosting player has no fluid box, so water it floats in leaves it alone. */
class GhostFormFluidTest {
    private static final int SKILL_KEY = 225;

    @Test
    void aGhostInWaterIsNotInIt() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.disconnectFromWorld(Component.empty());
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        ServerPlayer player = host.join("Wanderer");
        // Far from where the other tests work: the playground gives the player a Wisp, a Spirit Allay that follows them.
        player.snapTo(40000.5, 64, 0.5, 0f, 0f);
        host.server().getCommandDispatcher().execute("allayfolks newstuff", host.sourceOf(player));
        host.tick(5);
        // The skill key, tapped twice on the client.
        for (int tap = 0; tap < 2; tap++) {
            minecraft.keyboardHandler.keyPress(SKILL_KEY, true);
            host.tick(1);
            minecraft.keyboardHandler.keyPress(SKILL_KEY, false);
            host.tick(1);
        }
        host.tick(1);
        assertTrue(GhostForm.isGhosting(player), "no Ghost Form after a double tap");

        player.level().setBlock(player.blockPosition(), Blocks.WATER.defaultBlockState(), 3);
        player.level().setBlock(player.blockPosition().above(), Blocks.WATER.defaultBlockState(), 3);
        assertFalse(player.isInWater(), "the water reached the ghost");
        host.tick(1);
        assertFalse(minecraft.player.isInWater(), "the water reached the ghost on the client");
        host.server().getCommandDispatcher().execute("allayfolks ghost normal", host.sourceOf(player));
        // The ghost leaves the game, so the tests after this one play a player of their own.
        minecraft.disconnectFromWorld(Component.empty());
        host.leave(player);
    }
}
