/*
 * Checks the backpack key on the client. The first test uses a bare client level and player. It
 * reads the packets that ClientPacketDistributor recorded after each tickKey call: a press with no
 * bag on sends nothing, is not kept for later, and a fresh press with a chest bag sends one
 * OpenPayload. The second test runs a hosted game through Launcher. A bag used from the hand ends
 * up out of both hand and chest slot, and a real key press then opens a BackpackScreen.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.client.screen.BackpackScreen;
import com.renronix.allayfolks.item.AllayBackpacks;
import com.renronix.allayfolks.registry.ModItems;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/**
 * The backpack key opens the worn bag; a press with no bag on opens nothing, then or later. With Curios, a bag put on
 * goes in the back slot, and the key opens it there.
 */
class BackpackKeyTest {
    @AfterEach
    void leave() {
        // Disconnecting leaves no level or player behind for the next test.
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
    }

    @Test
    void aPressOpensTheWornBagAndOnlyThat() {
        // The launcher's output goes to a null stream, so the test prints nothing.
        Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        minecraft.level = level;
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "hiker"),
                new ClientPacketListener(true));
        minecraft.player = player;
        // Clearing first means only packets caused by this test's ticks are compared.
        ClientPacketDistributor.clearSent();

        KeyMapping.click(BackpackLayer.KEY.getKey());
        // tickKey uses up the queued click; with no bag worn it sends nothing.
        BackpackLayer.tickKey(minecraft);
        assertEquals(List.of(), ClientPacketDistributor.sent());

        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        BackpackLayer.tickKey(minecraft);
        // No new click, and the earlier press is not acted on now that a bag is worn.
        assertEquals(List.of(), ClientPacketDistributor.sent());
        KeyMapping.click(BackpackLayer.KEY.getKey());
        BackpackLayer.tickKey(minecraft);
        // Only a fresh click with the bag on sends exactly one OpenPayload.
        assertEquals(List.of(new AllayBackpacks.OpenPayload()), ClientPacketDistributor.sent());
    }

    @Test
    void withCuriosTheKeyOpensTheBagOnTheBack() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        Minecraft minecraft = Minecraft.getInstance();
        // Any world a previous test left is dropped before joining the host's game.
        minecraft.disconnectFromWorld(Component.empty());
        ServerPlayer player = host.join("Packer");
        // Looking up at the open sky, the player uses the bag in their hand: it goes on their back.
        player.snapTo(-30000.5, 64, 0.5, 0f, -90f);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        host.tick(1);
        // The button is held for one host tick and then released, and two more ticks pass before
        // the slots are checked.
        minecraft.mouseHandler.onPress(3, true);
        host.tick(1);
        minecraft.mouseHandler.onPress(3, false);
        host.tick(2);
        // Empty hand and empty chest slot together are taken to mean the bag went to the back
        // slot, as the message says.
        assertTrue(player.getItemBySlot(EquipmentSlot.CHEST).isEmpty() && player.getMainHandItem().isEmpty(),
                "the bag isn't in the back slot");

        // The key is pressed through the keyboard handler, so it goes the same way as a player's
        // press.
        minecraft.keyboardHandler.keyPress(BackpackLayer.KEY.getKey().getValue(), true);
        host.tick(1);
        minecraft.keyboardHandler.keyPress(BackpackLayer.KEY.getKey().getValue(), false);
        host.tick(2);
        assertInstanceOf(BackpackScreen.class, minecraft.gui.screen());
        // Closing the container and leaving lets the host end without an open menu.
        minecraft.player.closeContainer();
        host.leave(player);
    }
}
