// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Tells the server a container screen was closed. */
public record ServerboundContainerClosePacket(int containerId) implements Packet<Object> {
}
