// Stand-in for Minecraft: a registry entry written as its id and read through the registries of a RegistryOps.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;

/** An entry of one registry as its id ("ns:path"); reading it needs RegistryOps that know that registry. */
public final class RegistryFixedCodec {
    private RegistryFixedCodec() {
    }

    public static <E> Codec<Holder<E>> create(ResourceKey<? extends Registry<E>> registry) {
        return Codec.of(new Codec.Encoder<Holder<E>>() {
            @Override
            public <T> DataResult<T> encode(Holder<E> holder, DynamicOps<T> ops, T prefix) {
                // Encoding works with any ops and gives the bare id string, unlike Minecraft,
                // which needs RegistryOps for the entry's registry and merges the id into prefix.
                return holder.unwrapKey().<DataResult<T>>map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                        .orElseGet(() -> DataResult.error(() -> "Not a registry entry: " + holder));
            }
        }, new Codec.Decoder<Holder<E>>() {
            @Override
            public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Entries of " + registry.identifier() + " need registries to read");
                }
                return Identifier.CODEC.parse(ops, input).flatMap(id -> registryOps.lookupProvider()
                        .<E>lookup(registry)
                        .flatMap(lookup -> lookup.get(ResourceKey.create(registry, id)))
                        .<DataResult<Pair<Holder<E>, T>>>map(holder -> DataResult.success(Pair.of(holder, ops.empty())))
                        .orElseGet(() -> DataResult.error(() -> "Unknown " + registry.identifier() + " entry: " + id)));
            }
        });
    }
}
