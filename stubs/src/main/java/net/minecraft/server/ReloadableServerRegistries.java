// Stand-in for Minecraft: only what Allay Folks calls, and the loading of the loot tables.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonParser;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries data packs fill on every reload: here the loot tables. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    /** The loot tables loaded; a table no data pack gave is the empty one. */
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> tables = new HashMap<>();

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.getOrDefault(key, LootTable.EMPTY);
        }

        /**
         * Reads data/<ns>/loot_table/**.json (of a table two roots give, the first on the class path); a table that
         * can't be read is left out, and a warning says why. Gives back how many were loaded.
         */
        public int load(DataFiles data, Consumer<String> warn) {
            data.json("loot_table").forEach((id, texts) -> {
                try {
                    tables.put(ResourceKey.create(Registries.LOOT_TABLE, id),
                            LootTable.fromJson(JsonParser.parseString(texts.getFirst()).getAsJsonObject()));
                } catch (RuntimeException e) {
                    warn.accept("cannot read loot table " + id + ": " + e.getMessage());
                }
            });
            return tables.size();
        }
    }
}
