// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.network.codec.StreamCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The key of an entry in a given registry: the registry's id plus the entry's id. Interned. */
public final class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    /**
     * Every key made stays in this map for good, found by the text "registry / id". The game's
     * interner instead holds its keys by weak reference, so keys nothing uses can be dropped
     * there.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(Identifier registryName, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + id, k -> new ResourceKey<>(registryName, id));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return create(registry.identifier, id);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        return create(Identifier.withDefaultNamespace("root"), id);
    }
    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.CODEC.xmap(id -> create(registry, id), ResourceKey::identifier);
    }
    public static <T> StreamCodec<ByteBuf, ResourceKey<T>> streamCodec(ResourceKey<? extends Registry<T>> registry) {
        return Identifier.STREAM_CODEC.map(id -> create(registry, id), ResourceKey::identifier);
    }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registryName; }
    public <E> ResourceKey<Registry<E>> registryKey() { return createRegistryKey(registryName); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
    @Override
    public int compareTo(ResourceKey<?> o) {
        int c = registryName.compareTo(o.registryName);
        return c != 0 ? c : identifier.compareTo(o.identifier);
    }
}
