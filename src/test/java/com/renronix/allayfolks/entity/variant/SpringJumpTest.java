package com.renronix.allayfolks.entity.variant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.SkillToggleClient;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.entity.Meadow;
import com.renronix.allayfolks.registry.ModEntityTypes;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/**
 * The slime allay's Jelly Boots and Spring Jump: its player drops 8 blocks from a ledge onto the floor, then jumps.
 * Without the allay the drop hurts and the jump is plain; with it the drop costs nothing, and with its skill on the
 * stored fall springs the next jump high.
 */
class SpringJumpTest {
    private final StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
    private final Minecraft minecraft = Minecraft.getInstance();
    private ServerPlayer player;
    private Meadow meadow;

    @AfterEach
    void leave() {
        minecraft.disconnectFromWorld(Component.empty());
        host.leave(player);
    }

    @Test
    void withoutTheSlimeAllayTheDropHurtsAndTheJumpIsPlain() {
        join("Tumbler");
        host.tick(60);
        drop();
        assertEquals(15f, player.getHealth(), "8 blocks, 3 of them free");
        assertTrue(jump() < 1.5, "a plain jump");
    }

    @Test
    void theSlimeAllayTakesTheDropAndWithItsSkillOnSpringsTheNextJump() {
        join("Bouncer");
        Allays.tamedBy(player, ModEntityTypes.ALLAY_SLIME.get());
        host.tick(5);
        press(SkillToggleClient.TOGGLE.getKey().getValue());
        drop();
        assertEquals(20f, player.getHealth(), "the skill off, the drop still costs nothing");
        double plain = jump();
        assertTrue(plain < 1.5, "the skill off, no spring: " + plain);

        press(SkillToggleClient.TOGGLE.getKey().getValue());
        drop();
        assertEquals(20f, player.getHealth());
        double sprung = jump();
        assertTrue(sprung > 7, "the stored fall springs the jump: " + sprung + " against " + plain);
    }

    private void join(String name) {
        minecraft.disconnectFromWorld(Component.empty());
        player = host.join(name);
        meadow = new Meadow(player);
        // A ledge 8 blocks over the floor.
        meadow.level.setBlock(meadow.origin.above(7), Blocks.STONE.defaultBlockState(), 3);
    }

    /** Put on the ledge, the player steps off it and goes down 8 blocks to the floor. */
    private void drop() {
        player.snapTo(meadow.origin.getX() + 0.5, meadow.origin.getY() + 8, meadow.origin.getZ() + 0.5, 0f, 0f);
        host.tick(2);
        LocalPlayer self = minecraft.player;
        self.snapTo(self.getX() - 1, self.getY(), self.getZ());
        host.tick(1);
        for (int step = 0; step < 16; step++) {
            self.snapTo(self.getX(), self.getY() - 0.5, self.getZ());
            host.tick(1);
        }
        host.tick(2);
    }

    /** The player jumps from the floor; gives back how high they got. */
    private double jump() {
        double floor = minecraft.player.getY();
        double top = floor;
        minecraft.keyboardHandler.keyPress(minecraft.options.keyJump.getKey().getValue(), true);
        for (int i = 0; i < 30; i++) {
            host.tick(1);
            if (i == 0) {
                minecraft.keyboardHandler.keyPress(minecraft.options.keyJump.getKey().getValue(), false);
            }
            top = Math.max(top, minecraft.player.getY());
        }
        return top - floor;
    }

    private void press(int key) {
        minecraft.keyboardHandler.keyPress(key, true);
        host.tick(1);
        minecraft.keyboardHandler.keyPress(key, false);
        host.tick(2);
    }
}
