// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.util.ArrayList;
import java.util.List;

/** A player's connection: a netty handler that keeps the packets sent through it (no real network). */
public class Connection extends ChannelInboundHandlerAdapter {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();
    private boolean connected = true;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public void send(Packet<?> packet) { sent.add(packet); }
    public boolean isMemoryConnection() { return true; }
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        connected = true;
        super.channelActive(ctx);
    }
}
