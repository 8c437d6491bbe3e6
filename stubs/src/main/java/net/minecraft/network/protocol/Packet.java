// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol;

public class Packet<T> {
}
