// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Optional;
import java.util.stream.Stream;

/** Look-ups of registry entries by key. */
public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
    Optional<HolderSet.Named<T>> get(TagKey<T> tag);
    Stream<Holder.Reference<T>> listElements();

    default Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
    default HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return get(tag).orElseThrow(() -> new IllegalStateException("Missing tag " + tag));
    }

    /** The look-up of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    /** Look-ups of every registry a world knows. */
    interface Provider {
        <T> Optional<? extends RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Registry " + key.identifier() + " not found"));
        }
        default <V> RegistryOps<V> createSerializationContext(DynamicOps<V> ops) { return RegistryOps.create(ops, this); }
        default <T> Optional<Holder.Reference<T>> holder(ResourceKey<T> key) {
            return this.<T>lookup(key.registryKey()).flatMap(l -> l.get(key));
        }
        default <T> Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return holder(key); }
        default <T> Holder.Reference<T> getOrThrow(ResourceKey<T> key) { return holderOrThrow(key); }
        default <T> Holder.Reference<T> holderOrThrow(ResourceKey<T> key) {
            return this.<T>holder(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
        }
    }
}
