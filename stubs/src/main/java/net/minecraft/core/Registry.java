// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** A registry: ids to values, with holders, numeric ids and tags. The one implementation is MappedRegistry. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    int getId(T value);
    T byId(int id);
    int size();

    T getValue(Identifier id);
    T getValue(ResourceKey<T> key);
    Optional<Holder.Reference<T>> get(Identifier id);
    Optional<Holder.Reference<T>> get(int id);
    boolean containsKey(Identifier id);
    boolean containsKey(ResourceKey<T> key);
    Set<Identifier> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<ResourceKey<T>> registryKeySet();
    Stream<T> stream();
    Holder<T> wrapAsHolder(T value);
    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);
    Stream<HolderSet.Named<T>> getTags();

    /** Binds a value under a key; returns the new entry. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(id -> getOptional(id).map(com.mojang.serialization.DataResult::success)
                        .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                this::getKey);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registry.register(ResourceKey.create(registry.key(), id), value);
    }
}
