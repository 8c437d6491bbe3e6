// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol;

/** Which way packets go. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
}
