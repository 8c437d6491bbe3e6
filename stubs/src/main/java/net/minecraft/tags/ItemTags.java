// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** The game's item tags the mod names. */
public final class ItemTags {
    public static final TagKey<Item> ANVIL = named("anvil");
    public static final TagKey<Item> AXES = named("axes");
    public static final TagKey<Item> CANDLES = named("candles");
    public static final TagKey<Item> FISHES = named("fishes");
    public static final TagKey<Item> HOES = named("hoes");
    public static final TagKey<Item> LOGS = named("logs");
    public static final TagKey<Item> PICKAXES = named("pickaxes");
    public static final TagKey<Item> PLANKS = named("planks");
    public static final TagKey<Item> SAND = named("sand");
    public static final TagKey<Item> SAPLINGS = named("saplings");
    public static final TagKey<Item> SMALL_FLOWERS = named("small_flowers");
    public static final TagKey<Item> SHOVELS = named("shovels");
    public static final TagKey<Item> STONE_TOOL_MATERIALS = named("stone_tool_materials");
    public static final TagKey<Item> SWORDS = named("swords");
    public static final TagKey<Item> TERRACOTTA = named("terracotta");
    public static final TagKey<Item> WOOL = named("wool");
    public static final TagKey<Item> FLOWERS = named("flowers");

    private ItemTags() {
    }

    private static TagKey<Item> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<Item> create(Identifier id) { return TagKey.create(Registries.ITEM, id); }
}
