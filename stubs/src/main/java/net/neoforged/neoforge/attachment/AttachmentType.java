// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A kind of data attached to an entity, chunk or level: how to make its default value, how it is
 * saved (a map codec, or none) and whether a player keeps it on death.
 */
public class AttachmentType<T> {
    private final Function<Object, T> defaultValue;
    private final MapCodec<T> mapCodec;
    private final Codec<T> codec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.mapCodec = builder.mapCodec;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(holder -> defaultValue.get());
    }

    /** A fresh default value for the given holder. */
    public T createDefault(Object holder) {
        return defaultValue.apply(holder);
    }

    public Codec<T> codec() {
        return codec;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** The value as saved, through the serializer this kind was built with; empty when it has none. */
    public java.util.Optional<net.minecraft.nbt.Tag> write(T value) {
        Codec<T> saver = codec != null ? codec : mapCodec != null ? mapCodec.codec() : null;
        return saver == null ? java.util.Optional.empty()
                : saver.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value).result();
    }

    /** A value read back from what {@link #write} saved; empty when it has no serializer or won't parse. */
    public java.util.Optional<T> read(net.minecraft.nbt.Tag saved) {
        Codec<T> saver = codec != null ? codec : mapCodec != null ? mapCodec.codec() : null;
        return saver == null ? java.util.Optional.empty()
                : saver.parse(net.minecraft.nbt.NbtOps.INSTANCE, saved).result();
    }

    /**
     * NeoForge's saved form of a holder's attachments: each one that has a serializer under its
     * registry id, as an entity, a chunk or a player file keeps them in "neoforge:attachments".
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static net.minecraft.nbt.CompoundTag saveAll(java.util.Map<AttachmentType<?>, Object> values) {
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        values.forEach((type, value) -> {
            net.minecraft.resources.Identifier id = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (id != null) ((AttachmentType) type).write(value).ifPresent(tag -> saved.put(id.toString(), (net.minecraft.nbt.Tag) tag));
        });
        return saved;
    }

    /** Reads what {@link #saveAll} wrote into the holder's values; ids no longer registered are left out. */
    public static void loadAll(net.minecraft.nbt.CompoundTag saved, java.util.Map<AttachmentType<?>, Object> values) {
        for (String key : saved.keySet()) {
            net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(key);
            AttachmentType<?> type = id == null ? null
                    : net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getOptional(id).orElse(null);
            if (type != null) type.read(saved.get(key)).ifPresent(value -> values.put(type, value));
        }
    }

    public static class Builder<T> {
        private final Function<Object, T> defaultValue;
        private MapCodec<T> mapCodec;
        private Codec<T> codec;
        private boolean copyOnDeath;

        private Builder(Function<Object, T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(MapCodec<T> mapCodec) {
            this.mapCodec = mapCodec;
            return this;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
