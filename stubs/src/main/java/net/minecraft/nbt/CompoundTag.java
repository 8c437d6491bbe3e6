// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

/** A map of names to tags, with typed getters (Optional, or with a fallback) and putters. */
public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
        public <T> DataResult<com.mojang.datafixers.util.Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            Tag t = ops.convertTo(NbtOps.INSTANCE, input);
            return t instanceof CompoundTag c ? DataResult.success(com.mojang.datafixers.util.Pair.of(c, ops.empty()))
                    : DataResult.error(() -> "Not a compound tag: " + t);
        }
    };
    private final Map<String, Tag> tags;

    /**
     * A LinkedHashMap keeps insertion order, so write, toString and keySet follow the order in
     * which keys were put. Minecraft backs the compound with a HashMap, whose order follows
     * hashing.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    public byte getId() { return TAG_COMPOUND; }
    public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override
    public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Set<String> keySet() { return tags.keySet(); }
    public Set<Map.Entry<String, Tag>> entrySet() { return tags.entrySet(); }
    public void forEach(BiConsumer<String, Tag> action) { tags.forEach(action); }
    public int size() { return tags.size(); }
    /** Roughly how many bytes the tag takes in memory (as the game estimates it). */
    public int sizeInBytes() {
        int n = 48;
        for (Map.Entry<String, Tag> e : tags.entrySet()) n += 28 + 2 * e.getKey().length() + 36 + sizeOf(e.getValue());
        return n;
    }
    static int sizeOf(Tag t) {
        return switch (t) {
            case CompoundTag c -> c.sizeInBytes();
            case ListTag l -> 36 + l.stream().mapToInt(x -> 4 + sizeOf(x)).sum();
            case StringTag s -> 36 + 2 * s.value().length();
            case ByteArrayTag a -> 24 + a.size();
            case IntArrayTag a -> 24 + 4 * a.size();
            case LongArrayTag a -> 24 + 8 * a.size();
            // Every other tag, numeric or end, counts 12 here, while Minecraft gives each its own
            // size: 9 for a byte, 10 for a short, 16 for a long or double and 8 for the end tag. A
            // compound holding one byte under key a sums to 48 + 28 + 2 + 36 + 12 = 126 here,
            // against 123 in the game.
            default -> 12;
        };
    }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }
    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    /** Copies the other's entries in, merging nested compounds. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(c);
            else put(e.getKey(), v.copy());
        }
        return this;
    }

    public void putByte(String key, byte v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { tags.put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { tags.put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { tags.put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { tags.put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { tags.put(key, DoubleTag.valueOf(v)); }
    public void putString(String key, String v) { tags.put(key, StringTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { tags.put(key, ByteTag.valueOf(v)); }
    public void putByteArray(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    public void putIntArray(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public Optional<Byte> getByte(String key) { return opt(key).flatMap(Tag::asByte); }
    public Optional<Short> getShort(String key) { return opt(key).flatMap(Tag::asShort); }
    public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }
    public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }
    public Optional<Float> getFloat(String key) { return opt(key).flatMap(Tag::asFloat); }
    public Optional<Double> getDouble(String key) { return opt(key).flatMap(Tag::asDouble); }
    public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }
    public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }
    public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }
    public Optional<ListTag> getList(String key) { return opt(key).flatMap(Tag::asList); }
    public Optional<byte[]> getByteArray(String key) { return opt(key).flatMap(Tag::asByteArray); }
    public Optional<int[]> getIntArray(String key) { return opt(key).flatMap(Tag::asIntArray); }
    public Optional<long[]> getLongArray(String key) { return opt(key).flatMap(Tag::asLongArray); }

    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }
    public short getShortOr(String key, short def) { return getShort(key).orElse(def); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /** Writes a value with a codec under a key. */
    public <T> void store(String key, Codec<T> codec, T value) { store(key, codec, NbtOps.INSTANCE, value); }
    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        codec.encodeStart(ops, value).ifSuccess(t -> put(key, t));
    }
    public <T> void store(MapCodec<T> codec, DynamicOps<Tag> ops, T value) {
        codec.encode(value, ops, new LinkedHashMap<>()).ifSuccess(m -> m.forEach(this::put));
    }
    /** Reads a value with a codec from a key; empty when missing or unreadable. */
    public <T> Optional<T> read(String key, Codec<T> codec) { return read(key, codec, NbtOps.INSTANCE); }
    public <T> Optional<T> read(String key, Codec<T> codec, DynamicOps<Tag> ops) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(ops, t).result();
    }
    public <T> Optional<T> read(MapCodec<T> codec) { return read(codec, NbtOps.INSTANCE); }
    public <T> Optional<T> read(MapCodec<T> codec, DynamicOps<Tag> ops) { return codec.decode(ops, new LinkedHashMap<>(tags)).result(); }

    private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override
    public int hashCode() { return tags.hashCode(); }
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
