// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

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

    }
}
