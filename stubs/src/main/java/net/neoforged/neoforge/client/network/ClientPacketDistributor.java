// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sends payloads from the client to the server: recorded (read back with sent()), and handled by
 * the server joined in this process, if the client's connection has one.
 */
public class ClientPacketDistributor {
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    public static synchronized void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(payload);
        SENT.addAll(List.of(payloads));
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) {
            connection.sendToServer(payload);
            for (CustomPacketPayload p : payloads) {
                connection.sendToServer(p);
            }
        }
    }

    public static synchronized List<CustomPacketPayload> sent() {
        return List.copyOf(SENT);
    }

    public static synchronized void clearSent() {
        SENT.clear();
    }
}
