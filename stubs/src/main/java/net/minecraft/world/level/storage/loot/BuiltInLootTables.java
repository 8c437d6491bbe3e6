// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the vanilla loot tables the mod names. */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING = key("gameplay/fishing");
    public static final ResourceKey<LootTable> FISHING_JUNK = key("gameplay/fishing/junk");
    public static final ResourceKey<LootTable> FISHING_TREASURE = key("gameplay/fishing/treasure");
    public static final ResourceKey<LootTable> FISHING_FISH = key("gameplay/fishing/fish");

    private BuiltInLootTables() {
    }

    private static ResourceKey<LootTable> key(String path) {
        return ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace(path));
    }
}
