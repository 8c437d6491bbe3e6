// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.codec;

public class StreamCodec<T, U> {
}
