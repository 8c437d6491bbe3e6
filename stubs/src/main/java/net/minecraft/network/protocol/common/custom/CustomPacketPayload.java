// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol.common.custom;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/** A mod's own packet body, named by its type id. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    static <B extends ByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(net.minecraft.network.codec.StreamMemberEncoder<B, T> encoder, net.minecraft.network.codec.StreamDecoder<B, T> decoder) {
        return StreamCodec.ofMember(encoder, decoder);
    }

    /** The id of a payload kind. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
