// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.world.item.ColorSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * The game's blocks, each registered under its id. Hardness and the need for a proper tool follow
 * the game; a block drops its own item unless it is said here to drop something else.
 */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollision().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)), () -> List.of(new ItemStack(Blocks.COBBLESTONE)));
    public static final Block GRASS_BLOCK = register("grass_block", new GrassBlock(Properties.of().mapColor(MapColor.GRASS).randomTicks().strength(0.6F).sound(SoundType.GRASS)), () -> List.of(new ItemStack(Blocks.DIRT)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)), () -> List.of(new ItemStack(Blocks.DIRT)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(0.6F).sound(SoundType.GRASS)), () -> List.of(new ItemStack(Blocks.DIRT)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.5F).sound(SoundType.GRAVEL)));
    /**
     * Without a loot table, the clay block falls back to dropping itself. In Minecraft it drops
     * four clay balls unless mined with Silk Touch.
     */
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.CLAY).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(3.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block NETHER_BRICKS = register("nether_bricks", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(0.75F)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 1.0F)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(1.25F, 4.2F).sound(SoundType.BASALT)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().strength(0.4F)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().lightLevel(state -> 3).strength(0.5F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().mapColor(MapColor.STONE)));
    public static final Block SAND = register("sand", new FallingBlock(Properties.of().mapColor(MapColor.SAND).strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new FallingBlock(Properties.of().mapColor(MapColor.STONE).strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.COLOR_BROWN).strength(0.5F).sound(SoundType.SAND)));
    /**
     * Without a loot table, each ore here drops exactly one item and Fortune has no effect. In
     * Minecraft the ore loot gives counts such as 4 to 9 lapis lazuli, 4 to 5 redstone, 2 to 5 raw
     * copper or 2 to 6 gold nuggets, and Fortune raises them.
     */
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("coal")));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("raw_iron")));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("raw_copper")));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("raw_gold")));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("redstone")));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("lapis_lazuli")));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("diamond")));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("emerald")));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("raw_iron")));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("gold_nugget")));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", new Block(Properties.of().mapColor(MapColor.NETHER).requiresCorrectToolForDrops().strength(3.0F, 3.0F)), () -> List.of(item("quartz")));
    public static final WeatheringCopperSet<Block> COPPER_BLOCK = new WeatheringCopperSet<>((name, waxed) -> register(name, new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.METAL))), "copper_block", "copper");
    public static final WeatheringCopperSet<Block> CUT_COPPER_STAIRS = new WeatheringCopperSet<>((name, waxed) -> register(name, new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.METAL))), "cut_copper_stairs", "cut_copper_stairs");
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).randomTicks().strength(1.5F).requiresCorrectToolForDrops().noLootTable()));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).noOcclusion().strength(1.5F).lightLevel(state -> 5)));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).strength(55.0F, 1200.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MANGROVE_LOG = register("mangrove_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new HugeMushroomBlock(Properties.of().mapColor(MapColor.WOOL).strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new HugeMushroomBlock(Properties.of().mapColor(MapColor.COLOR_RED).strength(0.2F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F).sound(SoundType.WOOD)));
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block", new Block(Properties.of().mapColor(MapColor.COLOR_CYAN).strength(1.0F).sound(SoundType.WOOD)));
    public static final Block CRIMSON_STEM = register("crimson_stem", new RotatedPillarBlock(Properties.of().mapColor(MapColor.COLOR_RED).strength(2.0F).sound(SoundType.WOOD)));
    public static final Block WARPED_STEM = register("warped_stem", new RotatedPillarBlock(Properties.of().mapColor(MapColor.COLOR_CYAN).strength(2.0F).sound(SoundType.WOOD)));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F).sound(SoundType.WOOD).lightLevel(state -> 15)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().mapColor(MapColor.QUARTZ).strength(0.3F).sound(SoundType.GLASS).lightLevel(state -> 15)));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block MANGROVE_LEAVES = register("mangrove_leaves", new LeavesBlock(Properties.of().mapColor(MapColor.PLANT).strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_STAIRS = register("oak_stairs", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_STAIRS = register("spruce_stairs", new Block(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block STONE_SLAB = register("stone_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register("stone_brick_slab", new SlabBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new CrossCollisionBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block DARK_OAK_DOOR = register("dark_oak_door", new DoorBlock(Properties.of().mapColor(MapColor.WOOD).strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_SIGN = register("oak_sign", new StandingSignBlock(Properties.of().mapColor(MapColor.WOOD).noCollision().strength(1.0F).ignitedByLava()));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new WallSignBlock(Properties.of().mapColor(MapColor.WOOD).noCollision().strength(1.0F).ignitedByLava()));
    /**
     * Without a loot table, the bookshelf falls back to dropping itself. In Minecraft it drops
     * three books unless mined with Silk Touch.
     */
    public static final Block BOOKSHELF = register("bookshelf", new Block(Properties.of().mapColor(MapColor.WOOD).strength(1.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * The empty supplier means short grass drops nothing when no loot table is loaded, even with
     * shears. In Minecraft it sometimes drops wheat seeds, and drops itself when sheared.
     */
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).replaceable().pushReaction(PushReaction.DESTROY)), List::of);
    public static final Block FERN = register("fern", new BushBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).replaceable().pushReaction(PushReaction.DESTROY)), List::of);
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).replaceable().pushReaction(PushReaction.DESTROY)), List::of);
    public static final Block DANDELION = register("dandelion", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block POPPY = register("poppy", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block AZURE_BLUET = register("azure_bluet", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CORNFLOWER = register("cornflower", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block TORCHFLOWER = register("torchflower", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SUNFLOWER = register("sunflower", new TallFlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block PITCHER_PLANT = register("pitcher_plant", new TallFlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new MushroomBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new MushroomBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CRIMSON_FUNGUS = register("crimson_fungus", new NetherFungusBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block WARPED_FUNGUS = register("warped_fungus", new NetherFungusBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block FLOWERING_AZALEA = register("flowering_azalea", new BushBlock(Properties.of().mapColor(MapColor.PLANT).instabreak().sound(SoundType.GRASS).noOcclusion()));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new Block(Properties.of().mapColor(MapColor.PLANT).strength(0.1F).noOcclusion()));
    public static final Block LILY_PAD = register("lily_pad", new LilyPadBlock(Properties.of().mapColor(MapColor.PLANT).instabreak().noOcclusion()));
    public static final Block WHEAT = register("wheat", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block CARROTS = register("carrots", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block POTATOES = register("potatoes", new CropBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block BEETROOTS = register("beetroots", new BeetrootBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block TORCHFLOWER_CROP = register("torchflower_crop", new TorchflowerCropBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block PITCHER_CROP = register("pitcher_crop", new PitcherCropBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    /**
     * Without a loot table, the melon falls back to dropping itself. In Minecraft it drops 3 to 7
     * melon slices unless mined with Silk Touch.
     */
    public static final Block MELON = register("melon", new Block(Properties.of().mapColor(MapColor.COLOR_LIGHT_GREEN).strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block(Properties.of().mapColor(MapColor.COLOR_ORANGE).strength(1.0F).sound(SoundType.WOOD).lightLevel(state -> 15).pushReaction(PushReaction.DESTROY)));
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", new AttachedStemBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new AttachedStemBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block COCOA = register("cocoa", new CocoaBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.2F, 3.0F).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollision().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().noCollision().instabreak().sound(SoundType.CAVE_VINES).pushReaction(PushReaction.DESTROY)));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new CaveVinesPlantBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.CAVE_VINES).pushReaction(PushReaction.DESTROY)));
    public static final Block WEEPING_VINES = register("weeping_vines", new GrowingPlantHeadBlock(Properties.of().mapColor(MapColor.NETHER).randomTicks().noCollision().instabreak().pushReaction(PushReaction.DESTROY)) {});
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new GrowingPlantBlock(Properties.of().mapColor(MapColor.NETHER).noCollision().instabreak().pushReaction(PushReaction.DESTROY)) {});
    public static final Block KELP_PLANT = register("kelp_plant", new GrowingPlantBlock(Properties.of().mapColor(MapColor.WATER).noCollision().instabreak().pushReaction(PushReaction.DESTROY)) {});
    public static final Block VINE = register("vine", new VineBlock(Properties.of().mapColor(MapColor.PLANT).replaceable().noCollision().randomTicks().strength(0.2F).ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block CHORUS_FLOWER = register("chorus_flower", new Block(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.4F).noOcclusion()));
    public static final Block MANGROVE_ROOTS = register("mangrove_roots", new MangroveRootsBlock(Properties.of().mapColor(MapColor.PODZOL).strength(0.7F).noOcclusion()));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", new RotatedPillarBlock(Properties.of().mapColor(MapColor.PODZOL).strength(0.7F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F)));
    public static final Block MOSS_CARPET = register("moss_carpet", new Block(Properties.of().mapColor(MapColor.COLOR_GREEN).strength(0.1F)));
    /**
     * The light here is always 3 plus 3 per pickle, so a single pickle gives 6 and four give 15,
     * whatever the surroundings. In Minecraft pickles that are not waterlogged give no light.
     */
    public static final Block SEA_PICKLE = register("sea_pickle", new SeaPickleBlock(Properties.of().mapColor(MapColor.COLOR_GREEN).lightLevel(state -> 3 + 3 * state.getValue(SeaPickleBlock.PICKLES)).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block FARMLAND = register("farmland", new FarmlandBlock(Properties.of().mapColor(MapColor.DIRT).randomTicks().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT).strength(0.65F).sound(SoundType.GRASS)), () -> List.of(new ItemStack(Blocks.DIRT)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW).replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops().sound(SoundType.SNOW)));
    /**
     * Without a loot table, the snow block falls back to dropping itself once a proper tool is
     * used. In Minecraft it drops four snowballs unless mined with Silk Touch.
     */
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW).requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).strength(0.25F).noCollision().noLootTable()));
    /**
     * This block is marked as having no loot table, so getDrops returns nothing for ice even under
     * Silk Touch, and the same holds for packed ice below. In Minecraft both have loot tables that
     * drop the block when mined with Silk Touch.
     */
    public static final Block ICE = register("ice", new IceBlock(Properties.of().mapColor(MapColor.ICE).friction(0.98F).randomTicks().strength(0.5F).sound(SoundType.GLASS).noOcclusion().noLootTable()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE).friction(0.98F).strength(0.5F).sound(SoundType.GLASS).noLootTable()));
    /**
     * Without a loot table, glass drops nothing even under Silk Touch. The stub's Silk Touch
     * branch in getDrops only covers blocks that need a proper tool, and glass does not. In
     * Minecraft Silk Touch gives the glass.
     */
    public static final Block GLASS = register("glass", new HalfTransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()), List::of);
    public static final Block TINTED_GLASS = register("tinted_glass", new HalfTransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    /**
     * Without a loot table, the cobweb drops itself whenever the tool counts as correct. In
     * Minecraft it drops string when broken with a sword, and drops itself only with shears or
     * Silk Touch.
     */
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().mapColor(MapColor.WOOL).noCollision().requiresCorrectToolForDrops().strength(4.0F)));
    public static final Block HONEY_BLOCK = register("honey_block", new HalfTransparentBlock(Properties.of().mapColor(MapColor.COLOR_ORANGE).noOcclusion()));
    public static final Block SLIME_BLOCK = register("slime_block", new HalfTransparentBlock(Properties.of().mapColor(MapColor.GRASS).friction(0.8F).noOcclusion()));
    public static final Block TORCH = register("torch", new TorchBlock(Properties.of().noCollision().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block WALL_TORCH = register("wall_torch", new TorchBlock(Properties.of().noCollision().instabreak().lightLevel(state -> 14).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)), () -> List.of(item("torch")));
    public static final Block END_ROD = register("end_rod", new Block(Properties.of().instabreak().lightLevel(state -> 14).noOcclusion()));
    public static final Block LANTERN = register("lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL).lightLevel(state -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(Properties.of().mapColor(MapColor.METAL).strength(3.5F).sound(SoundType.METAL).lightLevel(state -> 10).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(state -> state.getValue(LightBlock.LEVEL))));
    public static final Block WATER = register("water", new LiquidBlock(Properties.of().mapColor(MapColor.WATER).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid().lightLevel(state -> 15)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().mapColor(MapColor.FIRE).replaceable().noCollision().instabreak().lightLevel(state -> 15).pushReaction(PushReaction.DESTROY)));
    public static final Block CAULDRON = register("cauldron", new AbstractCauldronBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new AbstractCauldronBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion()), () -> List.of(item("cauldron")));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new AbstractCauldronBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(2.0F).noOcclusion().lightLevel(state -> 15)), () -> List.of(item("cauldron")));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, Properties.of().instabreak().noOcclusion().pushReaction(PushReaction.DESTROY)));
    /**
     * The supplier gives back only the empty flower pot. In Minecraft breaking a potted poppy
     * drops both the flower pot and the poppy.
     */
    public static final Block POTTED_POPPY = register("potted_poppy", new FlowerPotBlock(POPPY, Properties.of().instabreak().noOcclusion().pushReaction(PushReaction.DESTROY)), () -> List.of(item("flower_pot")));
    public static final Block CAKE = register("cake", new CakeBlock(Properties.of().strength(0.5F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)), List::of);
    public static final Block CANDLE = register("candle", new Block(Properties.of().mapColor(MapColor.SAND).noOcclusion().strength(0.1F).pushReaction(PushReaction.DESTROY)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block FLETCHING_TABLE = register("fletching_table", new CraftingTableBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SMITHING_TABLE = register("smithing_table", new CraftingTableBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block TRAPPED_CHEST = register("trapped_chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(22.5F, 600.0F).lightLevel(state -> 7)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD).strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block FURNACE = register("furnace", new FurnaceLikeBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new FurnaceLikeBlock(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block SMOKER = register("smoker", new FurnaceLikeBlock(Properties.of().mapColor(MapColor.WOOD).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava()));
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock(Properties.of().mapColor(MapColor.WOOD).strength(0.6F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock(Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.3F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUKEBOX = register("jukebox", new JukeboxBlock(Properties.of().mapColor(MapColor.DIRT).strength(2.0F, 6.0F)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.METAL).pushReaction(PushReaction.IMMOVEABLE)));
    public static final Block CHIPPED_ANVIL = register("chipped_anvil", new AnvilBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.METAL).pushReaction(PushReaction.IMMOVEABLE)));
    public static final Block LEVER = register("lever", new LeverBlock(Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(Properties.of().noCollision().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block RAIL = register("rail", new RailBlock(Properties.of().noCollision().strength(0.7F).sound(SoundType.METAL)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(Properties.of().noCollision().instabreak().pushReaction(PushReaction.DESTROY)), () -> List.of(item("redstone")));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(Properties.of().strength(1.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(Properties.of().mapColor(MapColor.COLOR_CYAN).strength(1.5F).lightLevel(state -> 1)));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).strength(3.0F, 3.0F).lightLevel(state -> 6)));
    public static final Block SPAWNER = register("spawner", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(5.0F).noOcclusion().noLootTable()));
    public static final Block TRIAL_SPAWNER = register("trial_spawner", new Block(Properties.of().mapColor(MapColor.STONE).strength(50.0F).noOcclusion().noLootTable()));
    public static final Block VAULT = register("vault", new Block(Properties.of().mapColor(MapColor.STONE).noOcclusion().strength(50.0F).noLootTable()));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().noOcclusion()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(Properties.of().replaceable().noCollision().noLootTable().noOcclusion()));
    public static final Block COMMAND_BLOCK = register("command_block", new GameMasterBlockImpl(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new GameMasterBlockImpl(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block JIGSAW = register("jigsaw", new GameMasterBlockImpl(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block MOVING_PISTON = register("moving_piston", new Block(Properties.of().strength(-1.0F).dynamicShape().noLootTable().noOcclusion()));
    public static final Block PISTON_HEAD = register("piston_head", new Block(Properties.of().strength(1.5F).noLootTable()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().noCollision().randomTicks().strength(-1.0F).lightLevel(state -> 11).noLootTable()));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollision().lightLevel(state -> 15).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block END_GATEWAY = register("end_gateway", new Block(Properties.of().noCollision().lightLevel(state -> 15).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Properties.of().lightLevel(state -> 1).strength(-1.0F, 3600000.0F).noLootTable()));
    public static final ColorSet<Block> WOOL = new ColorSet<>(color -> register(color.getName() + "_wool", new Block(Properties.of().mapColor(MapColor.WOOL).strength(0.8F).sound(SoundType.WOOL).ignitedByLava())));
    public static final ColorSet<Block> CARPET = new ColorSet<>(color -> register(color.getName() + "_carpet", new Block(Properties.of().mapColor(MapColor.WOOL).strength(0.1F).sound(SoundType.WOOL).ignitedByLava())));
    public static final ColorSet<Block> BED = new ColorSet<>(color -> register(color.getName() + "_bed", new BedBlock(Properties.of().mapColor(MapColor.WOOL).sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY))));
    public static final ColorSet<Block> STAINED_GLASS_PANE = new ColorSet<>(color -> register(color.getName() + "_stained_glass_pane", new IronBarsBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion())));
    public static final ColorSet<Block> DYED_CANDLE_CAKE = new ColorSet<>(color -> register(color.getName() + "_candle_cake", new CandleCakeBlock(Properties.of().strength(0.5F).pushReaction(PushReaction.DESTROY))));
    public static final Block CANDLE_CAKE = register("candle_cake", new CandleCakeBlock(Properties.of().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("raw_gold")));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("coal")));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("diamond")));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("raw_copper")));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("redstone")));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("lapis_lazuli")));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(Properties.of().mapColor(MapColor.DEEPSLATE).requiresCorrectToolForDrops().strength(4.5F, 3.0F)), () -> List.of(item("emerald")));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops().strength(30.0F, 1200.0F)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block SHULKER_BOX = register("shulker_box", new ShulkerBoxBlock(Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(2.0F).noOcclusion()));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(Properties.of().mapColor(MapColor.COLOR_YELLOW).strength(0.5F).sound(SoundType.GRASS)));
    public static final Block DEAD_BUSH = register("dead_bush", new BushBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().instabreak().strength(1.0F).noOcclusion()));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block WITHER_ROSE = register("wither_rose", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block PEONY = register("peony", new TallFlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    /**
     * The light level is 7 for every state, including the default one with no face set. In
     * Minecraft glow lichen gives light only when at least one face is present. Without a loot
     * table it also drops itself with any tool, whereas in Minecraft it drops only with shears or
     * Silk Touch.
     */
    public static final Block GLOW_LICHEN = register("glow_lichen", new GlowLichenBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().strength(0.2F).lightLevel(state -> 7)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(Properties.of().mapColor(MapColor.PODZOL).strength(2.0F).sound(SoundType.WOOD).noOcclusion().ignitedByLava()));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().mapColor(MapColor.ICE).strength(2.8F).friction(0.989F).sound(SoundType.GLASS)));
    public static final Block FROGSPAWN = register("frogspawn", new FrogspawnBlock(Properties.of().mapColor(MapColor.WATER).instabreak().noOcclusion().noCollision()));
    public static final Block TNT = register("tnt", new Block(Properties.of().mapColor(MapColor.FIRE).instabreak().sound(SoundType.GRASS).ignitedByLava()));
    public static final Block SCAFFOLDING = register("scaffolding", new Block(Properties.of().mapColor(MapColor.SAND).noCollision().sound(SoundType.WOOD)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new Block(Properties.of().mapColor(MapColor.STONE).noCollision().strength(0.5F)));
    public static final Block CHAIN = register("chain", new ChainBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(Properties.of().mapColor(MapColor.PLANT).noCollision().randomTicks().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block CACTUS = register("cactus", new CactusBlock(Properties.of().mapColor(MapColor.PLANT).randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(Properties.of().mapColor(MapColor.COLOR_RED).noCollision().randomTicks().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block HOPPER = register("hopper", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion()));
    public static final Block DISPENSER = register("dispenser", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block DROPPER = register("dropper", new Block(Properties.of().mapColor(MapColor.STONE).requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(0.5F).lightLevel(state -> 1).noOcclusion()));
    public static final Block DAMAGED_ANVIL = register("damaged_anvil", new AnvilBlock(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.METAL)));
    public static final Block GRINDSTONE = register("grindstone", new Block(Properties.of().mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(2.0F, 6.0F).sound(SoundType.STONE)));

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), block);
    }

    /** One of the game's items, by id. */
    private static ItemStack item(String name) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name)));
    }

    /** A block dropping something other than its own item. */
    private static Block register(String name, Block block, Supplier<List<ItemStack>> drops) {
        block.dropsInstead(drops);
        return register(name, block);
    }

    private static final class AirBlock extends Block {
        AirBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }

        @Override
        protected RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) {
            return RenderShape.INVISIBLE;
        }
    }

    /** A lily pad: a plant lying flat, 1.5 pixels high. */
    private static final class LilyPadBlock extends BushBlock {
        LilyPadBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            return box(1, 0, 1, 15, 1.5, 15);
        }
    }

    /** Frogspawn: a flat layer of eggs on the water, 1.5 pixels high. */
    private static final class FrogspawnBlock extends Block {
        FrogspawnBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
                net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.phys.shapes.CollisionContext context) {
            return box(0, 0, 0, 16, 1.5, 16);
        }
    }

    private static final class GrassBlock extends Block implements BonemealableBlock {
        GrassBlock(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isValidBonemealTarget(net.minecraft.world.level.LevelReader level, net.minecraft.core.BlockPos pos,
                                             net.minecraft.world.level.block.state.BlockState state, BonemealSource source) {
            return level.getBlockState(pos.above()).isAir();
        }

        @Override
        public boolean isBonemealSuccess(net.minecraft.world.level.Level level, net.minecraft.util.RandomSource random,
                                         net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                         BonemealSource source) {
            return true;
        }

        /** Grass springs up on the free grass blocks around. */
        @Override
        public void performBonemeal(net.minecraft.server.level.ServerLevel level, net.minecraft.util.RandomSource random,
                                    net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                    BonemealSource source) {
            // The stub makes 16 tries at random spots up to two blocks away on each side, one
            // level above the grass. It places only short grass, and only where the block below is
            // grass and the spot is air. In Minecraft the grass block instead spreads by a random
            // walk over 128 attempts, can place flowers from the biome, and can grow existing
            // short grass into tall grass.
            for (int i = 0; i < 16; i++) {
                net.minecraft.core.BlockPos at = pos.offset(random.nextInt(5) - 2, 1, random.nextInt(5) - 2);
                if (level.getBlockState(at.below()).is(GRASS_BLOCK) && level.getBlockState(at).isAir()) {
                    level.setBlock(at, SHORT_GRASS.defaultBlockState(), UPDATE_ALL);
                }
            }
        }
    }

    private static final class FurnaceLikeBlock extends AbstractFurnaceBlock {
        FurnaceLikeBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(FurnaceLikeBlock::new);
        }

        @Override
        public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos,
                net.minecraft.world.level.block.state.BlockState state) {
            if (this == BLAST_FURNACE) return new net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity(pos, state);
            if (this == SMOKER) return new net.minecraft.world.level.block.entity.SmokerBlockEntity(pos, state);
            return new net.minecraft.world.level.block.entity.FurnaceBlockEntity(pos, state);
        }
    }

    /** Glow lichen: a face on any of the six sides of the block it sits in, none set by default. */
    private static final class GlowLichenBlock extends Block {
        private static final net.minecraft.world.level.block.state.properties.BooleanProperty[] FACES = {
            net.minecraft.world.level.block.state.properties.BlockStateProperties.UP, net.minecraft.world.level.block.state.properties.BlockStateProperties.DOWN, net.minecraft.world.level.block.state.properties.BlockStateProperties.NORTH,
            net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST, net.minecraft.world.level.block.state.properties.BlockStateProperties.SOUTH, net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST};

        GlowLichenBlock(Properties properties) {
            super(properties);
            net.minecraft.world.level.block.state.BlockState none = defaultBlockState();
            for (var face : FACES) none = none.setValue(face, false);
            registerDefaultState(none);
        }

        @Override
        protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
                net.minecraft.world.level.block.state.BlockState> builder) {
            // The stub's state definition holds only the six face properties. In Minecraft glow
            // lichen also has a waterlogged property, so states that use it have no match here.
            builder.add(FACES);
        }
    }

    private static final class CaveVinesPlantBlock extends GrowingPlantBlock implements CaveVines {
        CaveVinesPlantBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block,
                net.minecraft.world.level.block.state.BlockState> builder) {
            builder.add(BERRIES);
        }
    }

    private static final class GameMasterBlockImpl extends Block implements GameMasterBlock {
        GameMasterBlockImpl(Properties properties) {
            super(properties);
        }
    }
}
