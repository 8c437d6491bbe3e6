/*
 * Tests the pan flute against the player's own tamed allay through the joined client. The first
 * test checks that using the flute on the allay opens the teaching screen, titled with the allay's
 * name. The second plays five keys on that screen and presses its save button. It then checks that
 * the song is stored, that the screen closed and that the server player is no longer using the
 * flute. Finally it checks that the allay moves after the player once the player walks off.
 */
package com.renronix.allayfolks.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.client.screen.PanFluteScreen;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.Allays;
import com.renronix.allayfolks.registry.ModItems;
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
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The pan flute played at the player's own allay. */
class PanFluteTest {
    @Test
    void aClickOnTheirAllayOpensTheTeachScreen() {
        // Starting the launcher with a print stream over the null output stream throws away its
        // log output.
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        // An earlier test may already have joined, so a new join happens only when the client has
        // no connection yet.
        if (Minecraft.getInstance().getConnection() == null) host.join("Piper");
        // This is the server-side player behind the client's connection, so server calls and
        // client screens act on the same player.
        ServerPlayer player = Minecraft.getInstance().getConnection().serverPlayer();
        AbstractModAllay allay = Allays.tamedBy(player);

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
        // The interaction runs on the server directly, and the two ticks let the screen it opens
        // reach the client.
        player.interactOn(allay, InteractionHand.MAIN_HAND);
        host.tick(2);

        // The returned, already cast screen is what the title check reads.
        PanFluteScreen screen = assertInstanceOf(PanFluteScreen.class, Minecraft.getInstance().gui.screen());
        // For an allay shown as "Bo", the expected title is "Teach Bo a song".
        assertEquals("Teach " + allay.getDisplayName().getString() + " a song", screen.getTitle().getString());
        // The screen is closed so that the next test doesn't start with it still open.
        Minecraft.getInstance().player.closeContainer();
    }

    @Test
    void aTaughtSongPutsTheFluteDownAndTheAllayFollowsAgain() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        if (Minecraft.getInstance().getConnection() == null) host.join("Piper");
        Minecraft minecraft = Minecraft.getInstance();
        ServerPlayer player = minecraft.getConnection().serverPlayer();
        AbstractModAllay allay = Allays.tamedBy(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAN_FLUTE.get()));
        // One tick first, so the flute in hand is synced to the client before the client-side
        // click.
        host.tick(1);

        // The player right-clicks their allay with the flute, plays a song on the keys 5 to 1 and saves it.
        minecraft.gameMode.interact(minecraft.player, minecraft.level.getEntity(allay.getId()), InteractionHand.MAIN_HAND);
        host.tick(2);
        PanFluteScreen screen = assertInstanceOf(PanFluteScreen.class, minecraft.gui.screen());
        // Each key code from 34 down to 30 is pressed and released once, making five notes, which
        // the length check below counts.
        for (int key = 34; key >= 30; key--) {
            minecraft.keyboardHandler.keyPress(key, true);
            minecraft.keyboardHandler.keyPress(key, false);
        }
        // The label is resolved through translation, so the match works in any language the game
        // is set to.
        String save = Component.translatable("screen.allayfolks.pan_flute.save").getString();
        // The loop walks a copy, because the click may close the screen and change its children
        // while they are walked.
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof AbstractWidget button && button.getMessage().getString().equals(save)) {
                // The mouse is moved one pixel inside the button's top-left corner so the press
                // lands on it.
                minecraft.mouseHandler.moveTo(button.getX() + 1, button.getY() + 1);
                minecraft.mouseHandler.onPress(1, true);
                minecraft.mouseHandler.onPress(1, false);
            }
        }
        // These ticks carry the save to the server and the screen's closing back to the client.
        host.tick(3);
        assertEquals(5, allay.getSong().length, "it wasn't taught the song");
        assertNull(minecraft.gui.screen(), "the flute's screen stayed open");
        assertFalse(player.isUsingItem(), "the server's player still plays the flute");

        // Told to follow (as a tamed allay is), it flies after its player walking off.
        Vec3 held = allay.position();
        // Only the client player is moved, 10 blocks along x, so the move has to reach the server
        // like a real walk.
        minecraft.player.snapTo(player.getX() + 10, player.getY(), player.getZ(), 0f, 0f);
        host.tick(20);
        // More than one block from where it stood shows that it followed rather than stayed put.
        assertTrue(allay.position().distanceTo(held) > 1, "it stayed where it was taught");
    }
}
