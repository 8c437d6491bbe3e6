/*
 * Drives the running client the way a player would: it presses and releases the inventory key,
 * lets two ticks pass, then searches the open InventoryScreen's children for a button whose text
 * is the translated roster title. A button still at (0, 0) fails the check, because that position
 * is read as never having been placed.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** The inventory key opens the inventory, and its first frame places the roster button by the container's corner. */
class RosterButtonTest {
    private static final int INVENTORY_KEY = 8;

    @Test
    void theInventoryOpenedByItsKeyHasTheRosterButtonPlaced() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        // A player joins only if the client has no connection yet, so an existing session is
        // reused rather than joined twice.
        if (Minecraft.getInstance().getConnection() == null) host.join("Keeper");
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.keyboardHandler.keyPress(INVENTORY_KEY, true);
        minecraft.keyboardHandler.keyPress(INVENTORY_KEY, false);
        host.tick(2);

        InventoryScreen screen = assertInstanceOf(InventoryScreen.class, minecraft.gui.screen());
        String title = Component.translatable("screen.allayfolks.roster.title").getString();
        Button roster = null;
        for (GuiEventListener child : screen.children()) {
            // Matching on the translated message picks the roster button out of the screen's other
            // widgets. If several buttons match, the last one wins.
            if (child instanceof Button button && button.getMessage().getString().equals(title)) roster = button;
        }
        assertNotNull(roster, "no roster button on the inventory");
        assertNotEquals(List.of(0, 0), List.of(roster.getX(), roster.getY()), "the roster button was never placed");
        // Closing the container leaves the singleton client with no inventory open for whatever
        // runs after.
        minecraft.player.closeContainer();
    }
}
