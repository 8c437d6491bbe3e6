/*
 * Shared codecs that turn common game types into bytes and back, each pairing a writer with a
 * reader that must consume exactly what the writer produced. Most go through friendly for
 * FriendlyByteBuf helpers, while the fixed-width numbers use ByteBuf directly; stringUtf8,
 * byteArray and list build bounded codecs, list wrapping an element codec to add a count prefix.
 */
package com.renronix.allayfolks.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Stream codecs for common types, written through {@link FriendlyByteBuf}.
 *
 * <p>Sizes over the given limit throw an {@link IllegalArgumentException}.
 */
public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static FriendlyByteBuf friendly(ByteBuf buf) {
        // Wraps only when needed, so a FriendlyByteBuf passed in is used as is instead of being
        // wrapped again.
        return buf instanceof FriendlyByteBuf friendly ? friendly : new FriendlyByteBuf(buf);
    }

    /**
     * VarInt and VarLong take 1 to 5 and 1 to 10 bytes, fewer for small non-negative values, while
     * INT always takes 4.
     */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(
            (buf, v) -> friendly(buf).writeVarInt(v), buf -> friendly(buf).readVarInt());
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(
            (buf, v) -> friendly(buf).writeVarLong(v), buf -> friendly(buf).readVarLong());
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
    public static final StreamCodec<ByteBuf, BlockPos> BLOCK_POS = StreamCodec.of(
            (buf, v) -> friendly(buf).writeBlockPos(v), buf -> friendly(buf).readBlockPos());
    public static final StreamCodec<ByteBuf, UUID> UUID = StreamCodec.of(
            (buf, v) -> friendly(buf).writeUUID(v), buf -> friendly(buf).readUUID());
    public static final StreamCodec<ByteBuf, Identifier> RESOURCE_LOCATION = StreamCodec.of(
            (buf, v) -> friendly(buf).writeIdentifier(v), buf -> friendly(buf).readIdentifier());
    public static final StreamCodec<ByteBuf, Direction> DIRECTION = StreamCodec.of(
            (buf, v) -> friendly(buf).writeEnum(v), buf -> friendly(buf).readEnum(Direction.class));
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, v) -> friendly(buf).writeNbt(v), buf -> friendly(buf).readNbt());
    public static final StreamCodec<ByteBuf, Component> COMPONENT = StreamCodec.of(
            (buf, v) -> friendly(buf).writeComponent(v), buf -> friendly(buf).readComponent());

    /**
     * The same max bounds both writing and reading, so a longer string fails on either side.
     */
    public static StreamCodec<ByteBuf, String> stringUtf8(int max) {
        return StreamCodec.of((buf, v) -> friendly(buf).writeUtf(v, max), buf -> friendly(buf).readUtf(max));
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int max) {
        return StreamCodec.of((buf, v) -> {
            // The length is checked before anything is written, so an oversized array leaves the
            // buffer untouched; readByteArray(max) applies the same bound on reading.
            if (v.length > max) {
                throw new IllegalArgumentException("byte array of " + v.length + " is over " + max);
            }
            friendly(buf).writeByteArray(v);
        }, buf -> friendly(buf).readByteArray(max));
    }

    public static <B extends ByteBuf, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list() {
        // Integer.MAX_VALUE lets the size check pass for any list, so only the element codec
        // limits it.
        return list(Integer.MAX_VALUE);
    }

    public static <B extends ByteBuf, T> Function<StreamCodec<B, T>, StreamCodec<B, List<T>>> list(int max) {
        // Writes a VarInt count then each element in order; e.g. list(3) given 5 elements throws
        // before the count is written.
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > max) {
                throw new IllegalArgumentException("list of " + list.size() + " is over " + max);
            }
            friendly(buf).writeVarInt(list.size());
            for (T t : list) {
                element.encode(buf, t);
            }
        }, buf -> {
            int n = friendly(buf).readVarInt();
            // Negative counts are rejected too, so the loop below never runs on a corrupt size.
            if (n < 0 || n > max) {
                throw new IllegalArgumentException("list of " + n + " is over " + max);
            }
            // Capacity is capped so a forged size can't allocate a huge list up front.
            List<T> list = new ArrayList<>(Math.min(n, 4096));
            // The list still grows past 4096 as elements arrive; a decode failure in any element
            // propagates and no partial list is returned.
            for (int i = 0; i < n; i++) {
                list.add(element.decode(buf));
            }
            return list;
        });
    }
}
