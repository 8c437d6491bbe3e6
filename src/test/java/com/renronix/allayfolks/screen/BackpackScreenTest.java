/*
 * Drives the client through Launcher to open and close the backpack the way a player would. The
 * test gives the server player a backpack, holds the sneak key and uses the item, then checks that
 * a BackpackScreen is shown. It then taps Escape and checks two things: the client shows no
 * screen, and the server player's open menu is its inventory menu again. The world ticks twice
 * after each input before anything is checked.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renronix.allayfolks.client.screen.BackpackScreen;
import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The backpack in hand, opened as a player opens it: sneaking and using it; Escape puts it away again. */
class BackpackScreenTest {
    private static final int SNEAK_KEY = 225;
    private static final int ESCAPE_KEY = 41;

    /**
     * Launcher's printing goes to a null stream, so it is discarded.
     */
    private final Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
    private final Minecraft minecraft = Minecraft.getInstance();

    @AfterEach
    void letGo() {
        // Minecraft.getInstance() is one shared client, so the screen and the held sneak key would
        // carry into the next test unless cleared here.
        minecraft.gui.setScreen(null);
        minecraft.keyboardHandler.keyPress(SNEAK_KEY, false);
        launcher.world().tick(2);
    }

    /** The player the client plays: it joins when no one is playing. */
    private ServerPlayer me() {
        // Either the connection or its server player may be missing before anyone joins, so both
        // are checked. After join the connection is used without a check.
        if (minecraft.getConnection() == null || minecraft.getConnection().serverPlayer() == null) {
            launcher.world().join("Tester");
        }
        return minecraft.getConnection().serverPlayer();
    }

    @Test
    void sneakUsingTheBagOpensItsScreenAndEscapeClosesItOnBothSides() {
        ServerPlayer me = me();
        // The backpack is put straight into the server player's main hand.
        me.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        // The sneak key is held and the world ticked before the use, so the use happens while
        // sneaking.
        minecraft.keyboardHandler.keyPress(SNEAK_KEY, true);
        launcher.world().tick(2);
        minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
        launcher.world().tick(2);
        assertInstanceOf(BackpackScreen.class, minecraft.gui.screen());

        // Escape is pressed and released before the tick, so the screen gets both events.
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, true);
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, false);
        launcher.world().tick(2);
        assertNull(minecraft.gui.screen());
        // The server side has closed the backpack too, so the open menu is the player's own
        // inventory menu again.
        assertSame(me.inventoryMenu, me.containerMenu);
    }
}
