// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;

/** The stream codecs of plain values, and of lists, maps, optionals and registry entries. */
public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(2097152L);
    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) return c;
        // This stub throws IllegalStateException here and in byteArray, fromCodec, collection and
        // map. Minecraft's versions throw Netty's DecoderException when reading and
        // EncoderException when writing.
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);

    static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, b) -> {
            if (b.length > maxSize) throw new IllegalStateException("ByteArray with size " + b.length + " is bigger than allowed " + maxSize);
            FriendlyByteBuf.writeVarInt(buf, b.length);
            buf.writeBytes(b);
        }, buf -> {
            int n = FriendlyByteBuf.readVarInt(buf);
            if (n > maxSize) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
            byte[] b = new byte[n];
            buf.readBytes(b);
            return b;
        });
    }
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, s) -> FriendlyByteBuf.writeUtf(buf, s, maxLength), buf -> FriendlyByteBuf.readUtf(buf, maxLength));
    }
    static StreamCodec<ByteBuf, Tag> tagCodec(long maxBytes) {
        return StreamCodec.of((buf, t) -> NbtIo.writeAnyTag(t, buf), buf -> NbtIo.readAnyTag(buf, NbtAccounter.create(maxBytes)));
    }
    /** A value written as its tag through a (data) codec. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) { return fromCodec(NbtOps.INSTANCE, codec); }
    static <T> StreamCodec<ByteBuf, T> fromCodec(DynamicOps<Tag> ops, Codec<T> codec) {
        return TAG.map(t -> codec.parse(ops, t).getOrThrow(msg -> new IllegalStateException("Failed to decode: " + msg + " " + t)),
                v -> codec.encodeStart(ops, v).getOrThrow(msg -> new IllegalStateException("Failed to encode: " + msg + " " + v)));
    }
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((buf, v) -> fromCodec(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), codec).encode(buf, v),
                buf -> fromCodec(buf.registryAccess().createSerializationContext(NbtOps.INSTANCE), codec).decode(buf));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, o) -> {
            buf.writeBoolean(o.isPresent());
            o.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element) {
        return collection(factory, element, Integer.MAX_VALUE);
    }
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element, int max) {
        return StreamCodec.of((buf, c) -> {
            if (c.size() > max) throw new IllegalStateException(c.size() + " elements exceeded max size of: " + max);
            FriendlyByteBuf.writeVarInt(buf, c.size());
            for (V v : c) element.encode(buf, v);
        }, buf -> {
            int n = FriendlyByteBuf.readVarInt(buf);
            if (n > max) throw new IllegalStateException(n + " elements exceeded max size of: " + max);
            C c = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) c.add(element.decode(buf));
            return c;
        });
    }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return codec -> collection(ArrayList::new, codec, max);
    }
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values) {
        return map(factory, keys, values, Integer.MAX_VALUE);
    }
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory, StreamCodec<? super B, K> keys, StreamCodec<? super B, V> values, int max) {
        return StreamCodec.of((buf, m) -> {
            if (m.size() > max) throw new IllegalStateException(m.size() + " elements exceeded max size of: " + max);
            FriendlyByteBuf.writeVarInt(buf, m.size());
            m.forEach((k, v) -> {
                keys.encode(buf, k);
                values.encode(buf, v);
            });
        }, buf -> {
            int n = FriendlyByteBuf.readVarInt(buf);
            if (n > max) throw new IllegalStateException(n + " elements exceeded max size of: " + max);
            M m = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
            for (int i = 0; i < n; i++) {
                K k = keys.decode(buf);
                m.put(k, values.decode(buf));
            }
            return m;
        });
    }
    /** An entry of a registry, written as its numeric id in the buffer's registry access. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buf, v) -> {
            Registry<T> r = buf.registryAccess().lookupOrThrow(key);
            int id = r.getId(v);
            if (id < 0) throw new IllegalStateException("Can't find id for '" + v + "' in registry " + key.identifier());
            FriendlyByteBuf.writeVarInt(buf, id);
        }, buf -> {
            Registry<T> r = buf.registryAccess().lookupOrThrow(key);
            int id = FriendlyByteBuf.readVarInt(buf);
            return r.get(id).orElseThrow(() -> new IllegalStateException("No entry with id " + id + " in " + key.identifier())).value();
        });
    }
}
