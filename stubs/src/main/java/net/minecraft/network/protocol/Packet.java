// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol;

/** A packet handled by a listener of type T; nothing is sent over a wire here. */
public interface Packet<T> {
}
