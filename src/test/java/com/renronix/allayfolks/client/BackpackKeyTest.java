package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The backpack key opens the worn bag; a press with no bag on opens nothing, then or later. */
class BackpackKeyTest {
    @AfterEach
    void leave() {
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
    }

    @Test
    void aPressOpensTheWornBagAndOnlyThat() {
        Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        minecraft.level = level;
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "hiker"),
                new ClientPacketListener(true));
        minecraft.player = player;
        ClientPacketDistributor.clearSent();

        KeyMapping.click(BackpackLayer.KEY.getKey());
        BackpackLayer.tickKey(minecraft);
        assertEquals(List.of(), ClientPacketDistributor.sent());

        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.ALLAY_BACKPACK.get()));
        BackpackLayer.tickKey(minecraft);
        assertEquals(List.of(), ClientPacketDistributor.sent());
        KeyMapping.click(BackpackLayer.KEY.getKey());
        BackpackLayer.tickKey(minecraft);
        assertEquals(List.of(new AllayBackpacks.OpenPayload()), ClientPacketDistributor.sent());
    }
}
