// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Sends payloads from the server to players. Nothing goes over a wire here: each payload sent is
 * recorded with the player it was for (read back with sent()), and reaches the client joined to
 * that player in this process, if there is one.
 */
public class PacketDistributor {
    /** One payload sent to one player (or to those tracking an entity: the player is null). */
    public record Sent(Object to, CustomPacketPayload payload) {
    }

    private static final List<Sent> SENT = new ArrayList<>();

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record(player, payload);
        deliver(player, payload);
        for (CustomPacketPayload p : payloads) {
            record(player, p);
            deliver(player, p);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record(entity, payload);
        for (CustomPacketPayload p : payloads) {
            record(entity, p);
        }
        // Every player in the entity's level tracks it here.
        for (Player player : entity.level().players()) {
            if (player instanceof ServerPlayer served) {
                deliver(served, payload);
                for (CustomPacketPayload p : payloads) {
                    deliver(served, p);
                }
            }
        }
    }

    private static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection != null && player.connection.client != null) {
            player.connection.client.receive(payload);
        }
    }

    public static synchronized void record(Object to, CustomPacketPayload payload) {
        SENT.add(new Sent(to, payload));
    }

    /** The payloads sent since the last clear, oldest first. */
    public static synchronized List<Sent> sent() {
        return List.copyOf(SENT);
    }

    public static synchronized void clearSent() {
        SENT.clear();
    }

    /** The payloads sent to one player since the last clear. */
    public static synchronized List<CustomPacketPayload> sentTo(Player player) {
        List<CustomPacketPayload> out = new ArrayList<>();
        for (Sent s : SENT) {
            if (s.to() == player) {
                out.add(s.payload());
            }
        }
        return out;
    }
}
