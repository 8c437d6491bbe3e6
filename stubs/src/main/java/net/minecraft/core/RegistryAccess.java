// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** Every registry a world knows: its own (data) registries, then the built-in ones. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** Only the built-in registries. */
    RegistryAccess EMPTY = new ImmutableRegistryAccess(Map.of(), false);

    @Override
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.identifier()));
    }
    Stream<Registry<?>> registries();

    /** A fixed registry access. */
    interface Frozen extends RegistryAccess {
    }

    /**
     * Registries kept in a map; when openEnded, a data registry nobody filled is made empty on first look-up
     * (a world with no such entries), else a missing one is not found.
     */
    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<?>, Registry<?>> registries;
        private final boolean openEnded;

        public ImmutableRegistryAccess(Map<? extends ResourceKey<?>, ? extends Registry<?>> registries, boolean openEnded) {
            this.registries = new LinkedHashMap<>(registries);
            this.openEnded = openEnded;
        }
        public ImmutableRegistryAccess(Iterable<? extends Registry<?>> registries) {
            this(Map.of(), true);
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<T> own = (Registry<T>) registries.get(key);
            if (own != null) return Optional.of(own);
            Optional<Registry<T>> builtIn = BuiltInRegistries.lookup(key);
            if (builtIn.isPresent() || !openEnded) return builtIn;
            Registry<T> made = new MappedRegistry<>((ResourceKey) key);
            registries.put(key, made);
            return Optional.of(made);
        }
        @Override
        public Stream<Registry<?>> registries() {
            Stream.Builder<Registry<?>> b = Stream.builder();
            registries.values().forEach(b::add);
            BuiltInRegistries.all().forEach(b::add);
            return b.build();
        }
    }
}
