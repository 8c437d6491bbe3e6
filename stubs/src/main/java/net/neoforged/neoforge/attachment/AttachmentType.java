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
