// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
