// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.equipment.ArmorMaterials;

/**
 * The vanilla items Allay Folks names, registered in the item registry under their vanilla ids.
 * Block items find their block by id in the block registry when first asked.
 */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(new Item.Properties().stacksTo(16)));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item ACACIA_BOAT = register("acacia_boat", new Item(new Item.Properties()));
    public static final Item ACACIA_SAPLING = registerBlock("acacia_sapling", "acacia_sapling");
    public static final Item ALLAY_SPAWN_EGG = register("allay_spawn_egg", new SpawnEggItem(new Item.Properties().spawnEgg(net.minecraft.world.entity.EntityTypes.ALLAY)));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item ANDESITE = registerBlock("andesite", "andesite");
    public static final Item ANVIL = registerBlock("anvil", "anvil");
    /**
     * Like chicken, porkchop, mutton, cod, salmon, melon slices, golden carrots, golden apples,
     * chorus fruit, rotten flesh, beetroot, mushroom stew, glow berries and sweet berries further
     * down, the apple sets no food component in this stub, whereas vanilla makes each of them
     * edible.
     */
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BAMBOO = registerBlock("bamboo", "bamboo");
    public static final Item BAMBOO_RAFT = register("bamboo_raft", new Item(new Item.Properties()));
    public static final Item BARREL = registerBlock("barrel", "barrel");
    public static final Item BARRIER = registerBlock("barrier", "barrier");
    public static final Item BASALT = registerBlock("basalt", "basalt");
    public static final Item BEDROCK = registerBlock("bedrock", "bedrock");
    public static final Item BEEF = register("beef", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(3, 1.8F, false))));
    public static final Item BEETROOT = register("beetroot", new Item(new Item.Properties()));
    public static final Item BEETROOT_SEEDS = registerBlock("beetroot_seeds", "beetroots");
    public static final Item BIRCH_BOAT = register("birch_boat", new Item(new Item.Properties()));
    public static final Item BIRCH_PLANKS = registerBlock("birch_planks", "birch_planks");
    public static final Item BIRCH_SAPLING = registerBlock("birch_sapling", "birch_sapling");
    public static final Item BLAST_FURNACE = registerBlock("blast_furnace", "blast_furnace");
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item BOWL = register("bowl", new Item(new Item.Properties()));
    public static final Item BRAIN_CORAL = registerBlock("brain_coral", "brain_coral");
    public static final Item BREAD = register("bread", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(5, 6.0F, false))));
    public static final Item BREEZE_ROD = register("breeze_rod", new Item(new Item.Properties()));
    public static final Item BRICK = register("brick", new Item(new Item.Properties()));
    public static final Item BRICKS = registerBlock("bricks", "bricks");
    public static final Item BUNDLE = register("bundle", new BundleItem(new Item.Properties().stacksTo(1)));
    public static final Item CACTUS = registerBlock("cactus", "cactus");
    /**
     * The cake item sets no stack limit here, while vanilla stacks it to one.
     */
    public static final Item CAKE = registerBlock("cake", "cake");
    public static final Item CALCITE = registerBlock("calcite", "calcite");
    public static final Item CAMPFIRE = registerBlock("campfire", "campfire");
    public static final Item CANDLE = registerBlock("candle", "candle");
    public static final Item CARROT = register("carrot", new BlockItem(Identifier.withDefaultNamespace("carrots"),
            new Item.Properties().component(net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(3, 3.6F, false))));
    public static final Item CARROT_ON_A_STICK = register("carrot_on_a_stick", new FoodOnAStickItem(new Item.Properties().durability(25)));
    public static final Item CARTOGRAPHY_TABLE = registerBlock("cartography_table", "cartography_table");
    public static final Item CARVED_PUMPKIN = registerBlock("carved_pumpkin", "carved_pumpkin");
    public static final Item CAULDRON = registerBlock("cauldron", "cauldron");
    /**
     * Every armor piece in this stub gets durability 200 whatever its material or slot, whereas
     * vanilla scales it by both, giving for example 240 to a chainmail chestplate and 528 to a
     * diamond one.
     */
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAINMAIL, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(200)));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAINMAIL, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties().component(net.minecraft.core.component.DataComponents.COOKING_FUEL, new net.minecraft.world.item.component.CookingFuel(1600))));
    public static final Item CHERRY_BOAT = register("cherry_boat", new Item(new Item.Properties()));
    public static final Item CHERRY_PLANKS = registerBlock("cherry_planks", "cherry_planks");
    public static final Item CHERRY_SAPLING = registerBlock("cherry_sapling", "cherry_sapling");
    public static final Item CHEST = registerBlock("chest", "chest");
    public static final Item CHICKEN = register("chicken", new Item(new Item.Properties()));
    public static final Item CHORUS_FRUIT = register("chorus_fruit", new Item(new Item.Properties()));
    public static final Item CLAY = registerBlock("clay", "clay");
    public static final Item CLAY_BALL = register("clay_ball", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties().component(net.minecraft.core.component.DataComponents.COOKING_FUEL, new net.minecraft.world.item.component.CookingFuel(1600))));
    public static final Item COBBLESTONE = registerBlock("cobblestone", "cobblestone");
    public static final Item COCOA_BEANS = registerBlock("cocoa_beans", "cocoa");
    public static final Item COD = register("cod", new Item(new Item.Properties()));
    public static final Item COW_SPAWN_EGG = register("cow_spawn_egg", new SpawnEggItem(new Item.Properties().spawnEgg(net.minecraft.world.entity.EntityTypes.COW)));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(8, 12.8F, false))));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(5, 6.0F, false))));
    public static final Item COOKIE = register("cookie", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(2, 0.4F, false))));
    public static final net.minecraft.world.level.block.WeatheringCopperSet<Item> COPPER_BLOCK = new net.minecraft.world.level.block.WeatheringCopperSet<>((name, waxed) -> registerBlock(name, name), "copper_block", "copper");
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item CORNFLOWER = registerBlock("cornflower", "cornflower");
    public static final Item CRAFTING_TABLE = registerBlock("crafting_table", "crafting_table");
    public static final Item CRIMSON_FUNGUS = registerBlock("crimson_fungus", "crimson_fungus");
    public static final net.minecraft.world.level.block.WeatheringCopperSet<Item> CUT_COPPER_STAIRS = new net.minecraft.world.level.block.WeatheringCopperSet<>((name, waxed) -> registerBlock(name, name), "cut_copper_stairs", "cut_copper_stairs");
    public static final Item DANDELION = registerBlock("dandelion", "dandelion");
    public static final Item DARK_OAK_BOAT = register("dark_oak_boat", new Item(new Item.Properties()));
    public static final Item DARK_OAK_SAPLING = registerBlock("dark_oak_sapling", "dark_oak_sapling");
    public static final Item DEAD_BUSH = registerBlock("dead_bush", "dead_bush");
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * Diamond gear here names no repair material, unlike vanilla, where diamonds mend it on an
     * anvil; in this stub only the iron gear and the golden pickaxe have one.
     */
    public static final Item DIAMOND_AXE = register("diamond_axe", new AxeItem(new Item.Properties().durability(1561).miningSpeed(8.0F)));
    public static final Item DIAMOND_BLOCK = registerBlock("diamond_block", "diamond_block");
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(200)));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new ShovelItem(new Item.Properties().durability(1561).miningSpeed(8.0F)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561).component(
            net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, swordDamage(6))));
    public static final Item DIORITE = registerBlock("diorite", "diorite");
    public static final Item DIRT = registerBlock("dirt", "dirt");
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item ENCHANTING_TABLE = registerBlock("enchanting_table", "enchanting_table");
    public static final Item ENDER_CHEST = registerBlock("ender_chest", "ender_chest");
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item END_ROD = registerBlock("end_rod", "end_rod");
    public static final Item END_STONE = registerBlock("end_stone", "end_stone");
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item FISHING_ROD = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    public static final Item FLINT = register("flint", new Item(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    public static final Item FLOWER_POT = registerBlock("flower_pot", "flower_pot");
    public static final Item FURNACE = registerBlock("furnace", "furnace");
    public static final Item GLASS = registerBlock("glass", "glass");
    public static final Item GLOWSTONE = registerBlock("glowstone", "glowstone");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GLOW_BERRIES = registerBlock("glow_berries", "cave_vines");
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties()));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(200)));
    public static final Item GOLDEN_HELMET = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item(new Item.Properties()));
    public static final Item GRANITE = registerBlock("granite", "granite");
    public static final Item GRAVEL = registerBlock("gravel", "gravel");
    public static final Item GRINDSTONE = registerBlock("grindstone", "grindstone");
    public static final Item HAY_BLOCK = registerBlock("hay_block", "hay_block");
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    /**
     * The honey bottle keeps vanilla's glass-bottle remainder and stack size of 16 but gets no
     * food component here, which vanilla gives it.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item(new Item.Properties().craftRemainder(GLASS_BOTTLE).stacksTo(16)));
    public static final Item HOPPER = registerBlock("hopper", "hopper");
    public static final Item ICE = registerBlock("ice", "ice");
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    // Before the iron gear, which names it as its repair material.
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(mendsWithIron(new Item.Properties().durability(250).miningSpeed(6.0F))));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, mendsWithIron(new Item.Properties().durability(200))));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, mendsWithIron(new Item.Properties().durability(200))));
    public static final Item IRON_HOE = register("iron_hoe", new HoeItem(mendsWithIron(new Item.Properties().durability(250).miningSpeed(6.0F))));
    public static final Item IRON_ORE = registerBlock("iron_ore", "iron_ore");
    public static final Item COAL_ORE = registerBlock("coal_ore", "coal_ore");
    public static final Item COPPER_ORE = registerBlock("copper_ore", "copper_ore");
    public static final Item GOLD_ORE = registerBlock("gold_ore", "gold_ore");
    public static final Item REDSTONE_ORE = registerBlock("redstone_ore", "redstone_ore");
    public static final Item LAPIS_ORE = registerBlock("lapis_ore", "lapis_ore");
    public static final Item EMERALD_ORE = registerBlock("emerald_ore", "emerald_ore");
    public static final Item DEEPSLATE_COAL_ORE = registerBlock("deepslate_coal_ore", "deepslate_coal_ore");
    public static final Item DEEPSLATE_IRON_ORE = registerBlock("deepslate_iron_ore", "deepslate_iron_ore");
    public static final Item DEEPSLATE_COPPER_ORE = registerBlock("deepslate_copper_ore", "deepslate_copper_ore");
    public static final Item DEEPSLATE_GOLD_ORE = registerBlock("deepslate_gold_ore", "deepslate_gold_ore");
    public static final Item DEEPSLATE_REDSTONE_ORE = registerBlock("deepslate_redstone_ore", "deepslate_redstone_ore");
    public static final Item DEEPSLATE_LAPIS_ORE = registerBlock("deepslate_lapis_ore", "deepslate_lapis_ore");
    public static final Item DEEPSLATE_DIAMOND_ORE = registerBlock("deepslate_diamond_ore", "deepslate_diamond_ore");
    public static final Item DEEPSLATE_EMERALD_ORE = registerBlock("deepslate_emerald_ore", "deepslate_emerald_ore");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(mendsWithIron(new Item.Properties().durability(250).miningSpeed(6.0F).incorrectForDrops("incorrect_for_iron_tool"))));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(mendsWithIron(new Item.Properties().durability(250).miningSpeed(6.0F))));
    public static final Item IRON_SWORD = register("iron_sword", new Item(mendsWithIron(new Item.Properties().durability(250)).component(
            net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, swordDamage(5))));
    public static final Item ITEM_FRAME = register("item_frame", new Item(new Item.Properties()));
    public static final Item JACK_O_LANTERN = registerBlock("jack_o_lantern", "jack_o_lantern");
    public static final Item JUKEBOX = registerBlock("jukebox", "jukebox");
    public static final Item JUNGLE_BOAT = register("jungle_boat", new Item(new Item.Properties()));
    public static final Item KELP = registerBlock("kelp", "kelp");
    public static final Item LANTERN = registerBlock("lantern", "lantern");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties().durability(200)));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(200)));
    public static final Item LEATHER_HELMET = register("leather_helmet", new ArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item LILY_OF_THE_VALLEY = registerBlock("lily_of_the_valley", "lily_of_the_valley");
    public static final Item LILY_PAD = registerBlock("lily_pad", "lily_pad");
    public static final Item LOOM = registerBlock("loom", "loom");
    public static final Item MACE = register("mace", new Item(new Item.Properties().durability(500)));
    public static final Item MANGROVE_BOAT = register("mangrove_boat", new Item(new Item.Properties()));
    public static final Item MANGROVE_PROPAGULE = registerBlock("mangrove_propagule", "mangrove_propagule");
    public static final Item MAP = register("map", new EmptyMapItem(new Item.Properties()));
    public static final Item MELON_SEEDS = registerBlock("melon_seeds", "melon_stem");
    public static final Item MELON_SLICE = register("melon_slice", new Item(new Item.Properties()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUTTON = register("mutton", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new NameTagItem(new Item.Properties()));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(200)));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    /**
     * The netherite pickaxe, like the diamond one further down, names no incorrect-for-drops block
     * tag in this stub, while vanilla gives each pickaxe tier its own such tag.
     */
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(new Item.Properties().durability(2031).miningSpeed(9.0F)));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item NETHER_BRICK = register("nether_brick", new Item(new Item.Properties()));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties().rarity(Rarity.RARE)));
    public static final Item NOTE_BLOCK = registerBlock("note_block", "note_block");
    public static final Item OAK_BOAT = register("oak_boat", new Item(new Item.Properties()));
    public static final Item OAK_DOOR = registerBlock("oak_door", "oak_door");
    public static final Item OAK_LOG = registerBlock("oak_log", "oak_log");
    public static final Item OAK_PLANKS = registerBlock("oak_planks", "oak_planks");
    public static final Item OAK_SAPLING = registerBlock("oak_sapling", "oak_sapling");
    public static final Item OAK_STAIRS = registerBlock("oak_stairs", "oak_stairs");
    public static final Item OCHRE_FROGLIGHT = registerBlock("ochre_froglight", "ochre_froglight");
    public static final Item PACKED_ICE = registerBlock("packed_ice", "packed_ice");
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item PITCHER_PLANT = registerBlock("pitcher_plant", "pitcher_plant");
    public static final Item POINTED_DRIPSTONE = registerBlock("pointed_dripstone", "pointed_dripstone");
    public static final Item POPPED_CHORUS_FRUIT = register("popped_chorus_fruit", new Item(new Item.Properties()));
    public static final Item POPPY = registerBlock("poppy", "poppy");
    public static final Item PORKCHOP = register("porkchop", new Item(new Item.Properties()));
    public static final Item POTATO = register("potato", new BlockItem(Identifier.withDefaultNamespace("potatoes"),
            new Item.Properties().component(net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(1, 0.6F, false))));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new SolidBucketItem(Identifier.withDefaultNamespace("powder_snow"), new Item.Properties().stacksTo(1)));
    public static final Item PRISMARINE_CRYSTALS = register("prismarine_crystals", new Item(new Item.Properties()));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item PUMPKIN = registerBlock("pumpkin", "pumpkin");
    public static final Item PUMPKIN_SEEDS = registerBlock("pumpkin_seeds", "pumpkin_stem");
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item RABBIT = register("rabbit", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(3, 1.8F, false))));
    public static final Item RAIL = registerBlock("rail", "rail");
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = registerBlock("redstone", "redstone_wire");
    public static final Item REDSTONE_TORCH = registerBlock("redstone_torch", "redstone_torch");
    public static final Item RED_MUSHROOM = registerBlock("red_mushroom", "red_mushroom");
    public static final Item RED_SAND = registerBlock("red_sand", "red_sand");
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties()));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SALMON = register("salmon", new Item(new Item.Properties()));
    public static final Item SAND = registerBlock("sand", "sand");
    public static final Item SCULK = registerBlock("sculk", "sculk");
    public static final Item SEA_LANTERN = registerBlock("sea_lantern", "sea_lantern");
    public static final Item SEA_PICKLE = registerBlock("sea_pickle", "sea_pickle");
    public static final Item SHEARS = register("shears", new ShearsItem(new Item.Properties().durability(238)));
    public static final Item SHEEP_SPAWN_EGG = register("sheep_spawn_egg", new SpawnEggItem(new Item.Properties().spawnEgg(net.minecraft.world.entity.EntityTypes.SHEEP)));
    public static final Item SHROOMLIGHT = registerBlock("shroomlight", "shroomlight");
    /**
     * The shulker box registers with default properties here, while vanilla stacks it to one.
     */
    public static final Item SHULKER_BOX = registerBlock("shulker_box", "shulker_box");
    public static final Item SMITHING_TABLE = registerBlock("smithing_table", "smithing_table");
    public static final Item SMOKER = registerBlock("smoker", "smoker");
    public static final Item SNOW = registerBlock("snow", "snow");
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16)));
    public static final Item SNOW_BLOCK = registerBlock("snow_block", "snow_block");
    public static final Item SOUL_CAMPFIRE = registerBlock("soul_campfire", "soul_campfire");
    public static final Item SOUL_LANTERN = registerBlock("soul_lantern", "soul_lantern");
    public static final Item SOUL_SAND = registerBlock("soul_sand", "soul_sand");
    public static final Item SOUL_TORCH = registerBlock("soul_torch", "soul_torch");
    public static final Item SPAWNER = registerBlock("spawner", "spawner");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item(new Item.Properties()));
    public static final Item SPRUCE_BOAT = register("spruce_boat", new Item(new Item.Properties()));
    public static final Item SPRUCE_SAPLING = registerBlock("spruce_sapling", "spruce_sapling");
    public static final Item SPRUCE_STAIRS = registerBlock("spruce_stairs", "spruce_stairs");
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = registerBlock("stone", "stone");
    public static final Item STONECUTTER = registerBlock("stonecutter", "stonecutter");
    public static final Item STONE_SHOVEL = register("stone_shovel", new ShovelItem(new Item.Properties().durability(131).miningSpeed(4.0F)));
    public static final Item STONE_SLAB = registerBlock("stone_slab", "stone_slab");
    public static final Item STRING = registerBlock("string", "tripwire");
    public static final Item STRIPPED_OAK_LOG = registerBlock("stripped_oak_log", "stripped_oak_log");
    public static final Item SUGAR_CANE = registerBlock("sugar_cane", "sugar_cane");
    public static final Item SUNFLOWER = registerBlock("sunflower", "sunflower");
    public static final Item SWEET_BERRIES = registerBlock("sweet_berries", "sweet_berry_bush");
    public static final Item TNT = registerBlock("tnt", "tnt");
    public static final Item TORCH = registerBlock("torch", "torch");
    public static final Item TORCHFLOWER_SEEDS = registerBlock("torchflower_seeds", "torchflower_crop");
    public static final Item TRAPPED_CHEST = registerBlock("trapped_chest", "trapped_chest");
    public static final Item TRIDENT = register("trident", new Item(new Item.Properties().durability(250)));
    public static final Item TRIPWIRE_HOOK = registerBlock("tripwire_hook", "tripwire_hook");
    public static final Item TURTLE_HELMET = register("turtle_helmet", new ArmorItem(ArmorMaterials.TURTLE_SCUTE, ArmorItem.Type.HELMET, new Item.Properties().durability(200)));
    public static final Item VINE = registerBlock("vine", "vine");
    public static final Item WARPED_FUNGUS = registerBlock("warped_fungus", "warped_fungus");
    public static final Item WARPED_FUNGUS_ON_A_STICK = register("warped_fungus_on_a_stick", new FoodOnAStickItem(new Item.Properties().durability(100)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(net.minecraft.world.level.material.Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = registerBlock("wheat_seeds", "wheat");
    public static final Item WITHER_SKELETON_SKULL = registerBlock("wither_skeleton_skull", "wither_skeleton_skull");
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(new Item.Properties().durability(59).miningSpeed(2.0F).incorrectForDrops("incorrect_for_wooden_tool")));
    /**
     * The zombie egg, like the panda egg below, names no entity type here, unlike the allay, cow
     * and sheep eggs, whereas in vanilla every spawn egg names the mob it spawns.
     */
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new SpawnEggItem(new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = registerBlock("cobbled_deepslate", "cobbled_deepslate");
    public static final Item TUFF = registerBlock("tuff", "tuff");
    public static final Item DRIPSTONE_BLOCK = registerBlock("dripstone_block", "dripstone_block");
    public static final Item GRASS_BLOCK = registerBlock("grass_block", "grass_block");
    public static final Item MUD = registerBlock("mud", "mud");
    public static final Item REDSTONE_BLOCK = registerBlock("redstone_block", "redstone_block");
    public static final Item LODESTONE = registerBlock("lodestone", "lodestone");
    public static final Item BROWN_MUSHROOM = registerBlock("brown_mushroom", "brown_mushroom");
    public static final Item MELON = registerBlock("melon", "melon");
    public static final Item DIAMOND_ORE = registerBlock("diamond_ore", "diamond_ore");
    public static final Item ANCIENT_DEBRIS = registerBlock("ancient_debris", "ancient_debris");
    public static final Item BAKED_POTATO = register("baked_potato", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(5, 6.0F, false))));
    public static final Item RABBIT_HIDE = register("rabbit_hide", new Item(new Item.Properties()));
    /**
     * Eggs set no stack limit here, while vanilla caps them at 16.
     */
    public static final Item EGG = register("egg", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item BRUSH = register("brush", new Item(new Item.Properties()));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(8, 4.8F, false))));
    /**
     * The elytra sets neither durability nor a stack limit here; vanilla gives it 432 durability
     * and a stack size of one.
     */
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties()));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties()));
    public static final Item TROPICAL_FISH = register("tropical_fish", new Item(new Item.Properties()));
    /**
     * No stack limit is set for the totem here, while vanilla stacks it to one.
     */
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    /**
     * Only the food values are set for rabbit stew here; vanilla also stacks it to one and leaves
     * a bowl when it is eaten.
     */
    public static final Item RABBIT_STEW = register("rabbit_stew", new Item(new Item.Properties().component(
            net.minecraft.core.component.DataComponents.FOOD, new net.minecraft.world.food.FoodProperties(10, 12.0F, false))));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item PANDA_SPAWN_EGG = register("panda_spawn_egg", new SpawnEggItem(new Item.Properties()));
    public static final Item WOODEN_AXE = register("wooden_axe", new AxeItem(new Item.Properties().durability(59).miningSpeed(2.0F)));
    public static final Item STONE_AXE = register("stone_axe", new AxeItem(new Item.Properties().durability(131).miningSpeed(4.0F)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(new Item.Properties().durability(1561).miningSpeed(8.0F)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().durability(131).miningSpeed(4.0F).incorrectForDrops("incorrect_for_stone_tool")));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item(mendsWithGold(new Item.Properties().durability(32).miningSpeed(12.0F).incorrectForDrops("incorrect_for_gold_tool"))));
    public static final Item WOODEN_HOE = register("wooden_hoe", new HoeItem(new Item.Properties().durability(59).miningSpeed(2.0F)));
    public static final Item NETHERITE_HOE = register("netherite_hoe", new HoeItem(new Item.Properties().durability(2031).miningSpeed(9.0F)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new ShovelItem(new Item.Properties().durability(59).miningSpeed(2.0F)));
    /**
     * The wooden sword gets no attack damage modifier here, unlike vanilla, where it adds 3 to the
     * hand's damage just as the diamond and iron swords above add 6 and 5.
     */
    public static final Item WOODEN_SWORD = register("wooden_sword", new Item(new Item.Properties().durability(59).miningSpeed(1.0F)));
    public static final ColorSet<Item> WOOL = new ColorSet<>(color -> registerBlock(color.getName() + "_wool", color.getName() + "_wool"));
    /**
     * Vanilla beds stack to one; these register with default properties.
     */
    public static final ColorSet<Item> BED = new ColorSet<>(color -> registerBlock(color.getName() + "_bed", color.getName() + "_bed"));
    public static final ColorSet<Item> DYED_CANDLE = new ColorSet<>(color -> registerBlock(color.getName() + "_candle", color.getName() + "_candle"));

    private Items() {
    }

    /** A sword's attack damage on top of the hand's. */
    private static net.minecraft.world.item.component.ItemAttributeModifiers swordDamage(double amount) {
        return net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY.withModifierAdded(
                net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                new net.minecraft.world.entity.ai.attributes.AttributeModifier(Identifier.withDefaultNamespace("base_attack_damage"),
                        amount, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE));
    }

    /** Iron gear mends on an anvil with iron ingots. */
    private static Item.Properties mendsWithIron(Item.Properties properties) {
        return properties.component(net.minecraft.core.component.DataComponents.REPAIRABLE, new net.minecraft.world.item.enchantment.Repairable(
                net.minecraft.core.HolderSet.direct(java.util.List.of(IRON_INGOT.builtInRegistryHolder()))));
    }

    /** Gold tools mend on an anvil with gold ingots. */
    private static Item.Properties mendsWithGold(Item.Properties properties) {
        return properties.component(net.minecraft.core.component.DataComponents.REPAIRABLE, new net.minecraft.world.item.enchantment.Repairable(
                net.minecraft.core.HolderSet.direct(java.util.List.of(GOLD_INGOT.builtInRegistryHolder()))));
    }

    private static Item register(String name, Item item) {
        Registry.register(BuiltInRegistries.ITEM, ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name)), item);
        return item;
    }

    private static Item registerBlock(String name, String block) {
        return register(name, new BlockItem(Identifier.withDefaultNamespace(block), new Item.Properties()));
    }
}
