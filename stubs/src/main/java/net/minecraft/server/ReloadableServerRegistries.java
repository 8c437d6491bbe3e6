// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries data packs fill on every reload: here the loot tables. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** The loot tables of the data on the class path, read when the server starts; a table no data gave is the empty one. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        public Holder() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                DataFiles.fromClassPath(loader != null ? loader : Holder.class.getClassLoader()).json("loot_table").forEach((id, texts) ->
                        tables.put(ResourceKey.create(Registries.LOOT_TABLE, id),
                                LootTable.read(JsonParser.parseString(texts.get(texts.size() - 1)).getAsJsonObject())));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException("reading the loot tables on the class path", e);
            }
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.getOrDefault(key, LootTable.EMPTY);
        }

    }
}
