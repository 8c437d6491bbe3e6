// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A player's server-side connection; nothing goes over a wire here. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final net.minecraft.network.Connection connection =
            new net.minecraft.network.Connection(net.minecraft.network.protocol.PacketFlow.SERVERBOUND);

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void send(Packet<?> packet) {
    }

    /** Where the player connects from; the stand-in's connections are in memory. */
    public java.net.SocketAddress getRemoteAddress() {
        return new io.netty.channel.local.LocalAddress("local:" + player.getGameProfile().name());
    }

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    /** Whether the client can receive this payload type: here, whether it was registered. */
    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
        return net.neoforged.neoforge.network.registration.PayloadRegistrar.registered().stream()
                .anyMatch(r -> r.type().equals(type));
    }

    public boolean hasChannel(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }
}
