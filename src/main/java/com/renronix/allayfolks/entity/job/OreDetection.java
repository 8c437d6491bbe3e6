package com.renronix.allayfolks.entity.job;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.renronix.allayfolks.AllayFolks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.neoforged.neoforge.common.Tags;

/**
 * Finds modded ore blocks by how they break, what they drop, their tags, their names and whether a
 * world feature places them as a vein.
 */
public final class OreDetection {
    /** Item paths that name a product: {@code _ingot}, {@code _gem}, {@code _nugget}, {@code _dust} or {@code raw_}. */
    private static final Pattern PRODUCT_NAME = Pattern.compile("(^|_)(ingot|gem|nugget|dust)$|^raw_");
    /**
     * Strips a product prefix or suffix to leave the material. For example, "raw_tin" and
     * "tin_ingot" both give "tin", and "ruby_gemstone" gives "ruby". This matches more suffixes
     * than PRODUCT_NAME does.
     */
    private static final Pattern PRODUCT_PARTS = Pattern.compile("(^raw_)|(_(ingot|gem|nugget|dust|gemstone|shard|crystal)$)");
    /** A tag path ending in {@code ore} or {@code ores}. */
    private static final Pattern ORE_TAG = Pattern.compile("(^|[/_])ores?$");

    /**
     * Matched against the first segment of a c: tag path, such as "ingots" in "ingots/tin".
     */
    private static final Set<String> PRODUCT_TAGS = Set.of("ingots", "gems", "raw_materials", "nuggets", "dusts");
    /**
     * Matched against whole underscore-separated words of a block path, such as "vein" in
     * "tin_vein".
     */
    private static final Set<String> CLUES = Set.of("deposit", "vein", "lode", "seam");
    /** Path fragments of grid ingredients that are not counted as materials. */
    private static final List<String> NOT_MATERIALS = List.of("cobble", "stone", "wool", "leather");
    /** Vanilla ore products, whose names the product patterns do not match. */
    private static final Set<Item> VANILLA_PRODUCTS = Set.of(
            Items.COAL, Items.DIAMOND, Items.EMERALD, Items.LAPIS_LAZULI,
            Items.REDSTONE, Items.QUARTZ, Items.NETHERITE_SCRAP);

    /** Rolls per tool when sampling a block's drops. */
    private static final int ROLLS = 12;

    private OreDetection() {}

    /** A product's material name, and whether it is a strong sign of an ore (not dust, and tagged or named). */
    private record Product(String name, boolean strong) {}

    /**
     * Why a block counts as an ore, or null when it does not. A vein alone is not enough: it needs two of
     * the tool, fortune and silk touch behaviour, and a product.
     */
    @Nullable
    public static String reason(boolean tool, boolean fortuneAndSilk, boolean gives, boolean strong,
                                boolean vein, boolean oreTag, boolean fullBlock, boolean oreName, boolean clue) {
        // Rules are tried in order, and the first match is the reason that gets logged. Reordering
        // them changes the logs but not which blocks are accepted.
        if (oreTag && tool && (gives || fullBlock)) return "its own ore tag";
        if (tool && oreName) return "a name form";
        // Any two of the three will do. A vein block that needs the tool and gives a product is
        // accepted even when fortune changes nothing.
        if (vein && (tool ? 1 : 0) + (fortuneAndSilk ? 1 : 0) + (gives ? 1 : 0) >= 2) return "vein";
        if (tool && clue && (fortuneAndSilk || gives)) return "a word in its name";
        if (tool && fortuneAndSilk && strong && fullBlock) return "drops like an ore";
        return null;
    }

    /**
     * The material named in a block path, when the path ends in {@code ore_<material>} or
     * {@code <material>ore}, and the material is one of {@code materials}.
     */
    @Nullable
    public static String materialInName(String path, Set<String> materials) {
        // "deepslate_ore_tin" splits to [deepslate, ore, tin]. The last "ore" sits second to last,
        // so the result is "tin", provided "tin" is a known material.
        List<String> parts = List.of(path.split("_"));
        int index = parts.lastIndexOf("ore");
        if (index >= 0 && index == parts.size() - 2 && materials.contains(parts.get(index + 1))) {
            return parts.get(index + 1);
        }
        String last = parts.get(parts.size() - 1);
        // The length check keeps a bare "ore" from yielding an empty material. "tinore" gives
        // "tin".
        if (last.length() > 3 && last.endsWith("ore")
                && materials.contains(last.substring(0, last.length() - 3))) {
            return last.substring(0, last.length() - 3);
        }
        return null;
    }

    /**
     * The ore blocks found among all blocks not in {@code known}, each with its kind. Kinds are looked up
     * in {@code kinds} by material name.
     */
    static Map<Block, String> find(MinecraftServer server, ServerLevel level, Map<Block, String> known, Map<String, String> kinds) {
        RegistryAccess access = server.registryAccess();
        // The recipe and material tables are built once per call and shared by every block.
        Map<Item, Set<Item>> cooking = cooking(level);
        Set<Item> materials = materials(level);

        Set<String> materialNames = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            String name = BuiltInRegistries.ITEM.getKey(item).getPath();
            if (materials.contains(item) || PRODUCT_NAME.matcher(name).find() || productTag(item) != null) {
                // Each material name is a stripped item path, e.g. "tin_nugget" becomes "tin".
                materialNames.add(PRODUCT_PARTS.matcher(name).replaceAll(""));
            }
        }

        Set<Block> placedAsVein = veins(access);
        Holder<Enchantment> silkTouch = access.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH);
        Holder<Enchantment> fortune = access.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE);
        // Rolls use a netherite pickaxe so that a tool tier requirement does not hide drops.
        // Fortune is applied at level 3 and silk touch at level 1.
        ItemStack bare = new ItemStack(Items.NETHERITE_PICKAXE);
        ItemStack silk = bare.copy();
        silk.enchant(silkTouch, 1);
        ItemStack fortuned = bare.copy();
        fortuned.enchant(fortune, 3);
        // The respawn position serves only as the loot context's origin. Drops are rolled for the
        // default state, not for what stands there.
        BlockPos pos = level.getRespawnData().pos();

        Map<Block, String> ores = new HashMap<>();
        Map<Block, String> why = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            // Blocks already in known, block entities and blocks that are never ores are skipped
            // before any drops are rolled.
            if (known.containsKey(block) || block instanceof EntityBlock || neverOre(block)) continue;
            try {
                String kind = kindIfOre(block, level, pos, placedAsVein, cooking, materials, materialNames,
                        kinds, bare, silk, fortuned, why);
                if (kind != null) ores.put(block, kind);
            } catch (Exception | LinkageError fault) {
                AllayFolks.LOGGER.debug("ore detection: {} failed", BuiltInRegistries.BLOCK.getKey(block), fault);
            }
        }
        // Log the found ores grouped by the reason they were accepted.
        Map<String, List<String>> evidence = new TreeMap<>();
        why.forEach((block, reason) -> evidence
                .computeIfAbsent(reason, unused -> new ArrayList<>()).add(BuiltInRegistries.BLOCK.getKey(block).toString()));
        evidence.forEach((reason, blocks) -> AllayFolks.LOGGER.info(
                "Ores found by {}: {} {}", reason, blocks.size(), blocks.stream().sorted().limit(40).toList()));
        return ores;
    }

    /** The block's kind when it is an ore, else null; the reason is recorded in {@code why}. */
    @Nullable
    private static String kindIfOre(Block block, ServerLevel level, BlockPos pos, Set<Block> placedAsVein,
                                    Map<Item, Set<Item>> cooking, Set<Item> materials, Set<String> materialNames,
                                    Map<String, String> kinds, ItemStack bare, ItemStack silk, ItemStack fortuned,
                                    Map<Block, String> why) {
        BlockState state = block.defaultBlockState();
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        boolean isTool = state.is(BlockTags.MINEABLE_WITH_PICKAXE) || Ores.needsTier(state);
        boolean isVein = placedAsVein.contains(block);
        boolean asTag = hasOreTag(state, block.asItem());
        String kind = materialInName(id.getPath(), materialNames);
        // True when a whole word of the path is one of CLUES.
        boolean gem = !Collections.disjoint(List.of(id.getPath().split("_")), CLUES);

        // Rolling drops is costly, so a block needs pickaxe or tier breaking, a vein or an ore tag
        // before any rolling is done.
        if (!isTool && !isVein && !asTag) return null;
        Item self = block.asItem();
        int bareDrops = 0;
        int luckyDrops = 0;
        boolean dropsItself = false;
        Product product = null;
        // Counts are summed over ROLLS rolls, so that one lucky or unlucky roll cannot decide the
        // fortune comparison.
        for (int roll = 0; roll < ROLLS; roll++) {
            for (ItemStack drop : Block.getDrops(state, level, pos, null, null, bare)) {
                bareDrops += drop.getCount();
                // Only the first drop other than the block itself is tried as a product.
                if (drop.is(self)) dropsItself = true;
                else if (product == null) product = productOf(drop.getItem(), cooking, materials);
            }
            for (ItemStack drop : Block.getDrops(state, level, pos, null, null, fortuned)) luckyDrops += drop.getCount();
        }
        // A block with no item (AIR) can never pass the silk touch test.
        boolean isOre = self != Items.AIR
                && Block.getDrops(state, level, pos, null, null, silk).stream().anyMatch(drop -> drop.is(self));
        // Fortune must raise the drop count over the rolls, silk touch must drop the block itself,
        // and the plain tool must not.
        boolean fortuneAndSilk = !dropsItself && isOre && luckyDrops > bareDrops;

        // Without a product among the drops, the block's own item may be one.
        if (product == null && (productTag(self) != null || cooking.containsKey(self))) {
            product = productOf(self, cooking, materials);
        }
        // Fullness is tested against an empty getter at the origin, so the world around the block
        // cannot change the answer.
        boolean fullBlock = state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        String reason = reason(isTool, fortuneAndSilk, product != null,
                product != null && product.strong(), isVein, asTag, fullBlock, kind != null, gem);
        if (reason == null) return null;
        why.put(block, reason + (asTag ? " (ore tag " + oreTagOf(state, self) + ")" : ""));
        // The material from the name, else from the product; unmapped materials get a namespaced ores tag.
        String word = kind != null ? kind : product != null ? product.name() : null;
        // If "tin" is missing from kinds, a block in namespace "examplemod" gets
        // "examplemod:ores/tin". A block with no material at all gets "other".
        return word == null ? "other" : kinds.getOrDefault(word, id.getNamespace() + ":ores/" + word);
    }

    /** Whether the block or its item carries a non-vanilla ore tag. */
    private static boolean hasOreTag(BlockState state, Item self) {
        // Tags on the block and on its item both count.
        return state.getBlock().builtInRegistryHolder().tags().anyMatch(tag -> isOreTag(tag.location()))
                || self.builtInRegistryHolder().tags().anyMatch(tag -> isOreTag(tag.location()));
    }

    private static boolean isOreTag(Identifier tag) {
        // Tags in the minecraft and allayfolks namespaces never count. "c:ores" and "c:tin_ore"
        // match; "c:ores/tin" does not, because its path does not end in ore or ores.
        return !tag.getNamespace().equals("minecraft") && !tag.getNamespace().equals("allayfolks")
                && ORE_TAG.matcher(tag.getPath()).find();
    }

    private static String oreTagOf(BlockState state, Item self) {
        return Stream.concat(
                        state.getBlock().builtInRegistryHolder().tags().map(TagKey::location),
                        self.builtInRegistryHolder().tags().map(TagKey::location))
                .filter(OreDetection::isOreTag).map(Identifier::toString).findFirst().orElse("?");
    }

    /** Vanilla blocks, fluids, storage blocks and infested blocks are never ores. */
    private static boolean neverOre(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        BlockState state = block.defaultBlockState();
        // A default state with any fluid counts as a fluid, which includes blocks waterlogged by
        // default.
        return id.getNamespace().equals("minecraft") || block instanceof LiquidBlock || !state.getFluidState().isEmpty()
                || state.is(Tags.BlockItems.STORAGE_BLOCKS.block()) || block.asItem().builtInRegistryHolder().is(Tags.BlockItems.STORAGE_BLOCKS.item())
                || id.getPath().contains("infested");
    }

    /** The item's first {@code c:} product tag path (ingots, gems, raw materials, nuggets, dusts), or null. */
    @Nullable
    private static String productTag(Item item) {
        // Only paths with a slash count, so a bare "c:ingots" is ignored. The alphabetical minimum
        // keeps the choice stable: "gems/ruby" comes before "ingots/ruby".
        return item.builtInRegistryHolder().tags()
                .map(TagKey::location)
                .filter(tag -> tag.getNamespace().equals("c") && tag.getPath().contains("/")
                        && PRODUCT_TAGS.contains(tag.getPath().substring(0, tag.getPath().indexOf('/'))))
                .map(Identifier::getPath)
                .min(java.lang.String::compareTo)
                .orElse(null);
    }

    @Nullable
    private static Product productOf(Item item, Map<Item, Set<Item>> cooking, Set<Item> materials) {
        Product found = asProduct(item, materials);
        if (found != null) return found;
        // Only one cooking step is followed. The item's direct result is checked, such as a raw
        // ore that smelts into an ingot, but not what that result cooks into.
        for (Item next : cooking.getOrDefault(item, Set.of())) {
            found = asProduct(next, materials);
            if (found != null) return found;
        }
        return null;
    }

    /** The item as a product, when it has a product tag, a product name or is a crafting material. */
    @Nullable
    private static Product asProduct(Item item, Set<Item> materials) {
        String name = BuiltInRegistries.ITEM.getKey(item).getPath();
        String tag = productTag(item);
        boolean ofANameForm = PRODUCT_NAME.matcher(name).find() || VANILLA_PRODUCTS.contains(item);
        if (tag == null && !ofANameForm && !materials.contains(item)) return null;
        // Dust never counts as a strong product.
        boolean ground = tag != null ? tag.startsWith("dusts/") : name.endsWith("_dust");
        // "ingots/tin" gives "tin".
        String material = tag != null ? tag.substring(tag.indexOf('/') + 1)
                : PRODUCT_PARTS.matcher(name).replaceAll("");
        return new Product(material, !ground && (tag != null || ofANameForm));
    }

    /** item -> what it cooks into, across every smelting and blasting recipe in the level. */
    private static Map<Item, Set<Item>> cooking(ServerLevel level) {
        Map<Item, Set<Item>> inputs = new HashMap<>();
        for (RecipeType<? extends AbstractCookingRecipe> type : List.of(RecipeType.SMELTING, RecipeType.BLASTING)) {
            // byType needs an exact recipe type, hence the unchecked cast. The recipes it returns
            // are only read, as AbstractCookingRecipe.
            for (RecipeHolder<? extends AbstractCookingRecipe> holder : level.recipeAccess().recipeMap().byType(cast(type))) {
                try {
                    Item cooked = ChefRecipes.resultOf(holder.value(), level).getItem();
                    for (Ingredient ingredient : ChefRecipes.ingredientsOf(holder.value())) {
                        // Every item an ingredient accepts maps to the same cooked result.
                        ingredient.items().forEach(item -> inputs.computeIfAbsent(item.value(), unused -> new HashSet<>()).add(cooked));
                    }
                } catch (Exception | LinkageError fault) {
                    AllayFolks.LOGGER.debug("ore detection: recipe {} failed", holder.id(), fault);
                }
            }
        }
        return inputs;
    }

    private static RecipeType<AbstractCookingRecipe> cast(RecipeType<? extends AbstractCookingRecipe> type) {
        return (RecipeType<AbstractCookingRecipe>) type;
    }

    /**
     * Items that are the only ingredient of a shaped or shapeless crafting recipe that uses nine of them
     * or makes armour, except items whose path contains one of {@link #NOT_MATERIALS}.
     */
    private static Set<Item> materials(ServerLevel level) {
        Set<Item> made = new HashSet<>();
        for (RecipeHolder<CraftingRecipe> holder : level.recipeAccess().recipeMap().byType(RecipeType.CRAFTING)) {
            try {
                CraftingRecipe recipe = holder.value();
                if (!(recipe instanceof ShapedRecipe || recipe instanceof ShapelessRecipe)) continue;
                List<Ingredient> slots = ChefRecipes.ingredientsOf(recipe).stream().filter(slot -> !slot.isEmpty()).toList();
                // Every non-empty slot must hold the same items in the same order, as with nine
                // identical ingots making a block.
                if (slots.isEmpty() || !slots.stream().allMatch(slot -> sameItems(slot, slots.get(0)))) continue;
                // Armour recipes are let through whatever their slot count. Anything else must use
                // exactly nine slots.
                if (slots.size() != 9 && !isArmor(ChefRecipes.resultOf(recipe, level))) continue;
                slots.get(0).items().forEach(slot -> {
                    String name = BuiltInRegistries.ITEM.getKey(slot.value()).getPath();
                    // This is a substring test, so "cobblestone" is dropped, and so is "redstone".
                    // Redstone still counts as a product through VANILLA_PRODUCTS.
                    if (NOT_MATERIALS.stream().noneMatch(name::contains)) made.add(slot.value());
                });
            } catch (Exception | LinkageError fault) {
                AllayFolks.LOGGER.debug("ore detection: recipe {} failed", holder.id(), fault);
            }
        }
        return made;
    }

    private static boolean isArmor(ItemStack result) {
        Equippable equippable = result.get(DataComponents.EQUIPPABLE);
        return equippable != null && equippable.slot().getType() == EquipmentSlot.Type.HUMANOID_ARMOR;
    }

    /** Whether two ingredients hold the same items in the same order. */
    private static boolean sameItems(Ingredient a, Ingredient b) {
        return Arrays.equals(a.items().map(Holder::value).toArray(), b.items().map(Holder::value).toArray());
    }

    /**
     * Blocks that world features place as targets: every block named by a "state" object beside a
     * "target" key anywhere in a feature's serialised form.
     */
    private static Set<Block> veins(RegistryAccess access) {
        Set<Block> found = new HashSet<>();
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, access);
        for (ConfiguredFeature<?, ?> feature : access.lookupOrThrow(Registries.CONFIGURED_FEATURE)) {
            try {
                // A feature that will not encode is skipped without a log. Only a thrown exception
                // is logged.
                ConfiguredFeature.DIRECT_CODEC.encodeStart(ops, feature)
                        .result()
                        .ifPresent(json -> collectVeins(json, found));
            } catch (Exception | LinkageError fault) {
                AllayFolks.LOGGER.debug("ore detection: a feature failed", fault);
            }
        }
        return found;
    }

    private static void collectVeins(JsonElement json, Set<Block> found) {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            // Matches objects shaped like an ore target entry: a "target" key beside a "state"
            // object that holds a "Name".
            if (object.has("target") && object.get("state") instanceof JsonObject state && state.has("Name")) {
                Identifier name = Identifier.tryParse(state.get("Name").getAsString());
                // Unparsable names, and names of unregistered blocks, are ignored rather than
                // mapped to a default block.
                if (name != null && BuiltInRegistries.BLOCK.containsKey(name)) {
                    found.add(BuiltInRegistries.BLOCK.getValue(name));
                }
            }
            // Recursion continues even after a match, so targets nested anywhere below, such as
            // inside a targets list, are found too.
            object.asMap().values().forEach(child -> collectVeins(child, found));
        } else if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(child -> collectVeins(child, found));
        }
    }
}
