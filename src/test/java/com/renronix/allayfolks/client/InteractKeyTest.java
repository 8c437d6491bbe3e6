/*
 * Checks AllayInteractKeyClient.onClientTick, the client side of the interact key, which sends a
 * HeldPayload and a MovingPayload. The tick helper clears the recorded packets, runs one tick and
 * returns what was sent. The first tick in a world sends both states; later ticks send only a
 * state that changed. A tick with no player sends nothing, and after rejoining both states go out
 * again.
 */
package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;
import com.renronix.allayfolks.event.AllayInteractKey;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The interact key's client half: the server hears of the held and moving states only when they change. */
class InteractKeyTest {
    private static LocalPlayer join() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = new ClientLevel(Level.OVERWORLD, RegistryAccess.EMPTY);
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "walker"),
                new ClientPacketListener(true));
        return minecraft.player;
    }

    /**
     * Clearing first makes each call return only what this one tick sent.
     */
    private static List<CustomPacketPayload> tick() {
        ClientPacketDistributor.clearSent();
        AllayInteractKeyClient.onClientTick(new ClientTickEvent.Pre());
        return ClientPacketDistributor.sent();
    }

    private static Input keys(boolean forward, boolean backward) {
        // Only the first two flags are set, by the helper's forward and backward arguments.
        return new Input(forward, backward, false, false, false, false, false);
    }

    @BeforeEach
    @AfterEach
    void leave() {
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        AllayInteractKeyClient.onClientTick(new ClientTickEvent.Pre());
    }

    @Test
    void statesAreSentOnceAndAgainOnlyWhenTheyChange() {
        LocalPlayer player = join();
        // Nothing is held and nothing moves, yet both states are sent on the first tick.
        assertEquals(List.of(new AllayInteractKey.HeldPayload(false), new AllayInteractKey.MovingPayload(false)),
                tick());
        assertEquals(List.of(), tick());
        player.input.keyPresses = keys(true, false);
        // Forward alone changes only the moving state, so only it is sent.
        assertEquals(List.of(new AllayInteractKey.MovingPayload(true)), tick());
        assertEquals(List.of(), tick());
    }

    @Test
    void oppositeKeysCancelOutAndRejoiningSendsAfresh() {
        LocalPlayer player = join();
        player.input.keyPresses = keys(true, true);
        // Forward and backward together count as not moving.
        assertEquals(List.of(new AllayInteractKey.HeldPayload(false), new AllayInteractKey.MovingPayload(false)),
                tick());
        // Out of the world and back: the states go out again even though they did not change.
        Minecraft.getInstance().disconnectFromWorld(Component.empty());
        // With no player, a tick sends nothing.
        assertEquals(List.of(), tick());
        join();
        // Rejoining sends both states again, though neither changed.
        assertEquals(2, tick().size());
    }
}
