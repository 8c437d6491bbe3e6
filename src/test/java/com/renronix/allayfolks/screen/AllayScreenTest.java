/*
 * Drives the client's own input path to reach an allay's screen. It holds the interact key,
 * interacts with the allay from the client and waits for AllayScreen to open, then clicks widgets
 * by their translated labels or types on the keyboard. One test checks that the Stay button orders
 * the allay to stay on the server; the other types a new name into the header and checks the
 * client-side entity's name. After each test the screen is closed and the interact key released.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.screen.AllayScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The allay's screen, reached as a player reaches it: the interact key held and a click on an owned allay. */
class AllayScreenTest {
    private static final int INTERACT_KEY = 225;
    private static final int ESCAPE_KEY = 41;
    private static final int LEFT_BUTTON = 1;

    /**
     * JUnit makes a new instance for each test, so Launcher.start runs once per test.
     */
    private final Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
    private final Minecraft minecraft = Minecraft.getInstance();

    @AfterEach
    void letGo() {
        // Escape is pressed and released to close whatever screen is open, and the interact key is
        // released so it is not still held in the next test. Two ticks let both take effect.
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, true);
        minecraft.keyboardHandler.keyPress(ESCAPE_KEY, false);
        minecraft.keyboardHandler.keyPress(INTERACT_KEY, false);
        launcher.world().tick(2);
    }

    /** The player the client plays: it joins when no one is playing. */
    private ServerPlayer me() {
        // Joins as "Tester" only when there is no connection or the connection has no server
        // player, so later calls reuse the same player.
        if (minecraft.getConnection() == null || minecraft.getConnection().serverPlayer() == null) {
            launcher.world().join("Tester");
        }
        return minecraft.getConnection().serverPlayer();
    }

    /** With the interact key held, a click on the allay opens its screen. */
    private AllayScreen openScreenOf(AbstractModAllay allay) {
        launcher.world().tick(1);
        // The key is held and the world ticked before the interaction, so the held state is
        // already in place when the interaction arrives. The two ticks after it let the screen
        // open.
        minecraft.keyboardHandler.keyPress(INTERACT_KEY, true);
        launcher.world().tick(2);
        minecraft.gameMode.interact(minecraft.player, minecraft.level.getEntity(allay.getId()), InteractionHand.MAIN_HAND);
        launcher.world().tick(2);
        return assertInstanceOf(AllayScreen.class, minecraft.gui.screen());
    }

    /** Moves the mouse onto the widget with that label and clicks it. */
    private void click(String label) {
        String text = Component.translatable(label).getString();
        for (GuiEventListener child : List.copyOf(minecraft.gui.screen().children())) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) {
                // The mouse moves to the widget's centre so the press lands inside it. The loop
                // runs over a copy in case the click changes the screen's children.
                minecraft.mouseHandler.moveTo(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
                minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
                minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
                return;
            }
        }
        throw new AssertionError("no " + text + " on the screen");
    }

    @Test
    void stayOnTheOpenedScreenKeepsTheAllayWhereItIs() {
        ServerPlayer me = me();
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        me.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        AbstractModAllay allay = (AbstractModAllay) Allays.tamedBy(me);
        openScreenOf(allay);

        click("screen.allayfolks.allay.stay");
        launcher.world().tick(2);
        assertTrue(allay.isOrderedToStay());
        allay.discard();
    }

    @Test
    void aNameTypedOnTheScreenIsTheAllaysOnTheClient() {
        ServerPlayer me = me();
        me.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        AbstractModAllay allay = (AbstractModAllay) Allays.tamedBy(me);
        AllayScreen screen = openScreenOf(allay);

        // A click on the name in the header, then the new name typed and Enter.
        minecraft.mouseHandler.moveTo((screen.width - 212) / 2 + 12, (screen.height - 195) / 2 + 10);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, true);
        minecraft.mouseHandler.onPress(LEFT_BUTTON, false);
        "Pip".codePoints().forEach(minecraft.keyboardHandler::charTyped);
        minecraft.keyboardHandler.keyPress(ENTER_KEY, true);
        minecraft.keyboardHandler.keyPress(ENTER_KEY, false);
        launcher.world().tick(3);
        assertEquals("Pip", minecraft.level.getEntity(allay.getId()).getName().getString());
        allay.discard();
    }

    private static final int ENTER_KEY = 40;
}
