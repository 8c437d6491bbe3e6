// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** The client's connection: the players listed on the server and the payload channels it accepts. */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final java.util.Set<CustomPacketPayload.Type<?>> channels = new java.util.HashSet<>();
    private final boolean memory;

    public ClientPacketListener(boolean memory) {
        this.memory = memory;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players.values();
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    /** Whether the server runs in this process (single player). */
    public boolean isMemoryConnection() {
        return memory;
    }

    /** Sends a packet to the server; no real networking is done. */
    public void send(Packet<?> packet) {
    }

    /** Sends a command to the server; no real networking is done. */
    public void sendCommand(String command) {
    }
}
