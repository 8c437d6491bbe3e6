/*
 * Opens PanFluteScreen through its static open with an Open payload, feeds key events straight to
 * the screen, and reads back the payloads ClientPacketDistributor recorded. Keys 30 to 34 send
 * Note 0 to 4. A held key sounds only once until it is released. With allay -1, the fifth note is
 * followed at once by a Song, and after that further keys send nothing. With allay 7, every note
 * is sent but the Song waits for the Save button and carries only the first five notes.
 */
package com.renronix.allayfolks.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renronix.allayfolks.client.screen.PanFluteScreen;
import com.renronix.allayfolks.item.PanFluteSongs;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Playing the pan flute: each pipe sends its note, five make a song, and teaching waits for Save. */
class PanFluteScreenTest {
    @BeforeAll
    static void started() {
        // Starts once for the whole class, with its printing discarded.
        Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
    }

    private PanFluteScreen screen;

    private void open(int allay) {
        // Cleared before opening, so sent() holds only this test's payloads.
        ClientPacketDistributor.clearSent();
        PanFluteScreen.open(new PanFluteSongs.Open(allay, Component.literal("Pip"), new CompoundTag()));
        // The cast fails if open did not show a PanFluteScreen.
        screen = (PanFluteScreen) Minecraft.getInstance().gui.screen();
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().gui.setScreen(null);
        ClientPacketDistributor.clearSent();
    }

    /** Presses and lets go of a key. */
    private void tap(int key) {
        // The release matters: without it the next press of the same key would send nothing.
        screen.keyPressed(new KeyEvent(key, 0, 0));
        screen.keyReleased(new KeyEvent(key, 0, 0));
    }

    private static List<CustomPacketPayload> sent() {
        // The payloads recorded since the last clear, in the order they were sent.
        return ClientPacketDistributor.sent();
    }

    @Test
    void fiveNotesCallWithTheSong() {
        open(-1);
        for (int key = 30; key <= 34; key++) tap(key);
        // Five notes in key order, then one Song for allay -1 holding the same notes in play
        // order.
        assertEquals(List.of(new PanFluteSongs.Note(0), new PanFluteSongs.Note(1), new PanFluteSongs.Note(2),
                new PanFluteSongs.Note(3), new PanFluteSongs.Note(4),
                new PanFluteSongs.Song(-1, List.of(0, 1, 2, 3, 4), false)), sent());
    }

    @Test
    void aHeldPipeSoundsOnceUntilLetGo() {
        open(-1);
        screen.keyPressed(new KeyEvent(31, 0, 0));
        // A second press with no release in between sends nothing.
        screen.keyPressed(new KeyEvent(31, 0, 0));
        assertEquals(List.of(new PanFluteSongs.Note(1)), sent());
        screen.keyReleased(new KeyEvent(31, 0, 0));
        // The keypad keys play the same pipes.
        tap(90);
        // One Note(1) comes from key 31 and the other from key 90.
        assertEquals(List.of(new PanFluteSongs.Note(1), new PanFluteSongs.Note(1)), sent());
    }

    @Test
    void theFluteWaitsForTheAnswerAfterASong() {
        open(-1);
        for (int key = 30; key <= 34; key++) tap(key);
        int before = sent().size();
        // No answer is delivered in this test, so this note after the song sends nothing.
        tap(32);
        assertEquals(before, sent().size());
    }

    @Test
    void teachingKeepsTheFirstFiveNotesUntilSaved() {
        open(7);
        // Six taps, with keys 34 down to 30 and then 30 again.
        for (int key : new int[] {34, 33, 32, 31, 30, 30}) tap(key);
        // Six Notes and no Song, so teaching does not send the song on the fifth note.
        assertEquals(6, sent().size());
        String save = Component.translatable("screen.allayfolks.pan_flute.save").getString();
        // The children are copied first, so a press that changes the screen's children cannot
        // disturb the loop.
        for (GuiEventListener child : List.copyOf(screen.children())) {
            if (child instanceof Button button && button.getMessage().getString().equals(save)) {
                button.onPress(new KeyEvent(40, 0, 0));
            }
        }
        // The Song for allay 7 holds only the first five notes, 4, 3, 2, 1, 0; the sixth tap is
        // dropped.
        assertEquals(new PanFluteSongs.Song(7, List.of(4, 3, 2, 1, 0), false), sent().getLast());
    }
}
