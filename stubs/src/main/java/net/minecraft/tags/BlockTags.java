// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** The game's block tags the mod names. */
public final class BlockTags {
    public static final TagKey<Block> ANVIL = named("anvil");
    public static final TagKey<Block> BASE_STONE_NETHER = named("base_stone_nether");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = named("base_stone_overworld");
    public static final TagKey<Block> BEEHIVES = named("beehives");
    public static final TagKey<Block> CAMPFIRES = named("campfires");
    public static final TagKey<Block> CANDLES = named("candles");
    public static final TagKey<Block> CROPS = named("crops");
    public static final TagKey<Block> DIRT = named("dirt");
    public static final TagKey<Block> DOORS = named("doors");
    public static final TagKey<Block> FENCES = named("fences");
    public static final TagKey<Block> FLOWERS = named("flowers");
    public static final TagKey<Block> LEAVES = named("leaves");
    public static final TagKey<Block> LOGS = named("logs");
    public static final TagKey<Block> LUSH_GROUND_REPLACEABLE = named("lush_ground_replaceable");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = named("mineable_with_pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = named("mineable_with_shovel");
    public static final TagKey<Block> NEEDS_DIAMOND_TOOL = named("needs_diamond_tool");
    public static final TagKey<Block> NEEDS_IRON_TOOL = named("needs_iron_tool");
    public static final TagKey<Block> NEEDS_STONE_TOOL = named("needs_stone_tool");
    public static final TagKey<Block> NYLIUM = named("nylium");
    public static final TagKey<Block> REPLACEABLE_BY_TREES = named("replaceable_by_trees");
    public static final TagKey<Block> SAND = named("sand");
    public static final TagKey<Block> SAPLINGS = named("saplings");
    public static final TagKey<Block> SMALL_FLOWERS = named("small_flowers");
    public static final TagKey<Block> TERRACOTTA = named("terracotta");
    public static final TagKey<Block> WALLS = named("walls");
    public static final TagKey<Block> CLIMBABLE = named("climbable");
    public static final TagKey<Block> BEACON_BASE_BLOCKS = named("beacon_base_blocks");

    private BlockTags() {
    }

    private static TagKey<Block> named(String name) { return create(Identifier.withDefaultNamespace(name)); }
    public static TagKey<Block> create(Identifier id) { return TagKey.create(Registries.BLOCK, id); }
}
