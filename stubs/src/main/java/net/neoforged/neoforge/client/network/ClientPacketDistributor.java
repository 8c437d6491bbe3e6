// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads from the client to the server: recorded here, as nothing goes over a wire. */
public class ClientPacketDistributor {
    private static final List<CustomPacketPayload> SENT = new ArrayList<>();

    public static synchronized void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.add(payload);
        SENT.addAll(List.of(payloads));
    }

    public static synchronized List<CustomPacketPayload> sent() {
        return List.copyOf(SENT);
    }

    public static synchronized void clearSent() {
        SENT.clear();
    }
}
