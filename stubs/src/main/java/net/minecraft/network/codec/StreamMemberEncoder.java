// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.codec;

/** Writes a value to a buffer, as a method of the value. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
