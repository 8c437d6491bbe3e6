// Stand-in for Minecraft: the loading of the data-driven registries and of every registry's tags at server start.
package net.minecraft.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.DataFiles;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Builds a server's registries from data: each data-driven registry the mod looks up is filled
 * from data/<ns>/<registry path>/**.json, decoded with its codec, then its tags are bound; then the
 * tags of the built-in registries are bound. Registries are read in this order so a later one can
 * name an earlier one's entries and tags (a structure names biomes). A data registry with no
 * codec here stays empty, as does any other data registry looked up.
 */
public final class RegistryDataLoader {
    /** A data-driven registry and the codec of one of its files (null: kept empty). */
    private record DataRegistry<T>(net.minecraft.resources.ResourceKey<? extends Registry<T>> key, Supplier<Codec<T>> codec) {
    }

    private static final List<DataRegistry<?>> DATA = List.of(
            new DataRegistry<>(Registries.BIOME, () -> Biome.DIRECT_CODEC),
            new DataRegistry<>(Registries.ENCHANTMENT, () -> Enchantment.DIRECT_CODEC),
            new DataRegistry<>(Registries.DAMAGE_TYPE, () -> net.minecraft.world.damagesource.DamageType.DIRECT_CODEC),
            new DataRegistry<>(Registries.STRUCTURE, () -> Structure.DIRECT_CODEC),
            new DataRegistry<>(Registries.STRUCTURE_SET, () -> StructureSet.DIRECT_CODEC),
            new DataRegistry<>(Registries.TEMPLATE_POOL, () -> StructureTemplatePool.DIRECT_CODEC),
            new DataRegistry<>(Registries.TRADE_SET, null));

    private RegistryDataLoader() {
    }

    /** The server's registries, read from the data; what went wrong goes to warn, and the load goes on. */
    public static RegistryAccess.Frozen load(DataFiles data, Consumer<String> warn) {
        List<Registry<?>> loaded = new ArrayList<>();
        RegistryAccess.Frozen access = new RegistryAccess.ImmutableRegistryAccess(loaded);
        for (DataRegistry<?> entry : DATA) {
            Registry<?> registry = fill(entry, data, RegistryOps.create(JsonOps.INSTANCE, access), warn);
            TagLoader.bind(registry, data, warn);
            // Known from now on, so the next registries' files can name its entries and tags.
            loaded.add(registry);
            access = new RegistryAccess.ImmutableRegistryAccess(loaded);
        }
        List<Registry<?>> builtIn = new ArrayList<>();
        BuiltInRegistries.all().forEach(builtIn::add);
        builtIn.addAll(NeoForgeRegistries.all());
        for (Registry<?> registry : builtIn) {
            TagLoader.bind(registry, data, warn);
        }
        return access;
    }

    private static <T> Registry<T> fill(DataRegistry<T> entry, DataFiles data, RegistryOps<JsonElement> ops, Consumer<String> warn) {
        MappedRegistry<T> registry = new MappedRegistry<>(entry.key());
        Map<Identifier, List<String>> files = data.json(Registries.elementsDirPath(entry.key()));
        if (entry.codec() == null) {
            if (!files.isEmpty()) warn.accept(entry.key().identifier() + ": the stand-in has no codec for its files, so "
                    + files.size() + " are not read");
            return registry;
        }
        Codec<T> codec = entry.codec().get();
        files.forEach((id, texts) -> {
            String text = texts.get(0);
            try {
                codec.parse(ops, JsonParser.parseString(text))
                        .ifSuccess(value -> registry.register(ResourceKey.create(entry.key(), id), value))
                        .ifError(e -> warn.accept("cannot read " + entry.key().identifier() + " " + id + ": " + e.message()));
            } catch (RuntimeException e) {
                warn.accept("cannot read " + entry.key().identifier() + " " + id + ": " + e);
            }
        });
        return registry;
    }
}
