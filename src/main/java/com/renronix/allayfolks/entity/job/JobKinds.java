package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TorchflowerCropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Per-job vocabularies - the kinds behind the category grids (crop, wood, livestock, wool colour,
 * smelt group). Each kind is a stable string id; a kind that is no longer registered falls back to
 * {@link #OTHER} or a placeholder icon and name.
 *
 * <p>Discovery is lazy (first call) and cached; {@link #forget()} drops every cache.
 */
public final class JobKinds {
    /** The "everything else" entry the crop and wood lists append last. */
    public static final String OTHER = "other";

    /**
     * Each cache is read once into a local and published as an immutable list; two first calls
     * racing may both scan the registry, and either result is kept.
     */
    private static volatile List<String> crops;
    private static volatile List<String> woods;
    private static volatile List<String> livestock;
    /**
     * Keys carry a per-grid prefix, e.g. "crop:minecraft:wheat", so kinds from different grids
     * cannot collide.
     */
    private static final Map<String, ItemStack> ICONS = new ConcurrentHashMap<>();

    private JobKinds() {}

    /** Drop every cache - discovered kinds and their render icons. */
    public static void forget() {
        // The next call to each list rescans its registry, and icons are rebuilt on demand.
        crops = null;
        woods = null;
        livestock = null;
        ICONS.clear();
    }

    private static String id(Block block) {
        // The namespaced registry id, e.g. "minecraft:wheat"; this string is the saved kind.
        return BuiltInRegistries.BLOCK.getKey(block).toString();
    }

    /** The block behind a saved kind id, or {@code null} when that kind is not registered. */
    private static @Nullable Block block(String kind) {
        // A malformed id gives null; OTHER parses as "minecraft:other", which is not a vanilla
        // block, so it resolves to null like any unregistered kind.
        ResourceLocation id = ResourceLocation.tryParse(kind);
        return id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
    }

    /** A kind's UI name - the block's own name, or the grid's "other" text when there is no block. */
    private static Component blockName(String kind, String langPrefix) {
        Block block = block(kind);
        return block == null ? Component.translatable(langPrefix + ".other") : block.getName();
    }

    // ---- Crops: block kinds ----

    public static List<String> crops() {
        // Read the field once so a concurrent forget() cannot turn this call's result into null.
        List<String> list = crops;
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        // List order follows registry iteration order, with OTHER always appended last.
        for (Block block : BuiltInRegistries.BLOCK) {
            BlockState state = block.defaultBlockState();
            // Stems, the torchflower crop and cave vine plant parts are not listed as their own kinds.
            boolean plantStem = block instanceof StemBlock || block instanceof AttachedStemBlock;
            // The torchflower crop and the cave vine plant part are folded elsewhere: cropKind
            // maps plant parts to cave vines.
            boolean headOnly = block instanceof TorchflowerCropBlock
                || (block instanceof CaveVines && !(block instanceof CaveVinesBlock));
            boolean crop = block instanceof CropBlock
                || block instanceof SweetBerryBushBlock || block instanceof CaveVines
                || block instanceof SugarCaneBlock || block instanceof CactusBlock
                || block instanceof BambooStalkBlock || block instanceof NetherWartBlock
                || block instanceof CocoaBlock || block instanceof PitcherCropBlock
                || block == Blocks.TORCHFLOWER || block == Blocks.MELON || block == Blocks.PUMPKIN
                || state.is(BlockTags.CROPS) || state.is(ModTags.Blocks.ALLAY_FARMER_CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_TALL_CROPS)
                || state.is(ModTags.Blocks.ALLAY_FARMER_PICKABLE);
            // The ignored tag wins over every crop test above.
            if (plantStem || headOnly || !crop || state.is(ModTags.Blocks.ALLAY_FARMER_IGNORED)) {
                continue;
            }
            list.add(id(block));
        }
        list.add(OTHER);
        // Immutable, so callers cannot alter the shared cached list.
        list = List.copyOf(list);
        crops = list;
        return list;
    }

    /** The grid kind for a crop state (cave vine plant parts count as cave vines). */
    public static String cropKind(BlockState state) {
        Block block = state.getBlock();
        // Both cave vine halves share the CAVE_VINES kind.
        String kind = block instanceof CaveVines && !(block instanceof CaveVinesBlock)
            ? id(Blocks.CAVE_VINES) : id(block);
        // Stems, the torchflower crop, ignored blocks and non-crops all land in OTHER.
        return crops().contains(kind) ? kind : OTHER;
    }

    public static ItemStack cropIcon(String kind) {
        // Fallback icons are cached too; the mapping must not touch ICONS itself, as
        // ConcurrentHashMap forbids recursive updates.
        return ICONS.computeIfAbsent("crop:" + kind, k -> {
            Block block = block(kind);
            if (block == null) {
                return new ItemStack(Items.WHEAT_SEEDS); // render fallback for the "other" cell
            }
            // Fruit items whose names differ from their blocks.
            if (block == Blocks.SWEET_BERRY_BUSH) {
                return new ItemStack(Items.SWEET_BERRIES);
            }
            if (block == Blocks.CAVE_VINES) {
                return new ItemStack(Items.GLOW_BERRIES);
            }
            if (block == Blocks.COCOA) {
                return new ItemStack(Items.COCOA_BEANS);
            }
            if (block == Blocks.PITCHER_CROP) {
                return new ItemStack(Items.PITCHER_PLANT);
            }
            // asItem() is AIR for blocks with no item of their own.
            if (block.asItem() != Items.AIR) {
                return new ItemStack(block.asItem());
            }
            // Blocks without their own item: look up an item named like the block, trying the
            // path as is, without a crop/bush/plant suffix, and without a plural ending.
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            String path = id.getPath();
            // Candidates are tried in order in the block's own namespace, e.g. "tomato_crops"
            // tries "tomato_crops", "tomato", "tomato_crops", "tomato_crop"; the first registered
            // item wins.
            for (String name : List.of(path, path.replaceAll("_crops?$|_bush$|_plant$", ""),
                    path.replaceAll("es$", ""), path.replaceAll("s$", ""))) {
                Item item = BuiltInRegistries.ITEM.getOptional(
                        ResourceLocation.fromNamespaceAndPath(id.getNamespace(), name)).orElse(Items.AIR);
                if (item != Items.AIR) {
                    return new ItemStack(item);
                }
            }
            return new ItemStack(Items.WHEAT_SEEDS); // a crop with no matching item reads as wheat
        });
    }

    public static Component cropName(String kind) {
        return blockName(kind, "screen.allayfolks.crops");
    }

    // ---- Woods: log types ----

    public static List<String> woods() {
        List<String> list = woods;
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            // Stripped, "_wood" and "_hyphae" variants and item-less logs are left out, so each
            // log type appears once.
            if (block.defaultBlockState().is(BlockTags.LOGS) && block.asItem() != Items.AIR
                    && !path.contains("stripped") && !path.endsWith("_wood") && !path.endsWith("_hyphae")) {
                list.add(id(block));
            }
        }
        list.add(OTHER);
        list = List.copyOf(list);
        woods = list;
        return list;
    }

    public static String woodKind(BlockState state) {
        String kind = id(state.getBlock());
        return woods().contains(kind) ? kind : OTHER;
    }

    public static ItemStack woodIcon(String kind) {
        Block block = block(kind);
        // OTHER and unregistered kinds both show a stripped oak log.
        return block == null || OTHER.equals(kind)
            ? new ItemStack(Items.STRIPPED_OAK_LOG) : new ItemStack(block);
    }

    public static Component woodName(String kind) {
        return blockName(kind, "screen.allayfolks.woods");
    }

    // ---- Livestock: entity types tagged as rancher livestock ----

    public static List<String> livestock() {
        // Unlike crops and woods, this list has no OTHER entry; order follows the entity registry.
        List<String> list = livestock;
        if (list != null) {
            return list;
        }
        list = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (type.is(ModTags.Entities.RANCHER_LIVESTOCK)) {
                list.add(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
            }
        }
        list = List.copyOf(list);
        livestock = list;
        return list;
    }

    public static String animalKind(EntityType<?> type) {
        // Any entity type maps to its own id, even one outside livestock().
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
    }

    private static @Nullable EntityType<?> entityType(String kind) {
        ResourceLocation id = ResourceLocation.tryParse(kind);
        return id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
    }

    public static ItemStack animalIcon(String kind) {
        EntityType<?> type = entityType(kind);
        // byId gives null for types without a spawn egg; those show a lead.
        SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
        return egg == null ? new ItemStack(Items.LEAD) : new ItemStack(egg);
    }

    public static Component animalName(String kind) {
        EntityType<?> type = entityType(kind);
        // An unregistered kind shows its raw id string.
        return type == null ? Component.literal(kind) : type.getDescription();
    }

    // ---- Wool: the dye colours ----

    /** Colour names as used in the vanilla wool naming, never registry-iterated. */
    public static List<String> woolColours() {
        // Built fresh on every call in DyeColor order, so callers get a mutable list of their own.
        List<String> list = new ArrayList<>();
        for (DyeColor colour : DyeColor.values()) {
            list.add(colour.getName());
        }
        return list;
    }

    public static ItemStack woolIcon(String kind) {
        // The item registry is defaulted, so an unknown colour yields an air, i.e. empty, stack.
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(kind + "_wool")));
    }

    public static Component woolName(String kind) {
        return Component.translatable("color.minecraft." + kind);
    }

    // ---- Smeltable groups ----

    public static final List<String> SMELT_KINDS = List.of("ores", "food", "sand", "clay", "stone", "other");

    /** The group an input belongs to, by conventional item tags (modded ores/sands count). */
    public static String smeltKind(ItemStack stack) {
        // Checks run in order and the first match wins, so an item tagged both as ore and food
        // counts as "ores".
        if (stack.is(Tags.Items.RAW_MATERIALS) || stack.is(Tags.Items.ORES) || stack.is(Tags.Items.DUSTS)) {
            return "ores";
        }
        if (stack.has(DataComponents.FOOD) || stack.is(Tags.Items.FOODS)) {
            return "food";
        }
        if (stack.is(ItemTags.SAND) || stack.is(Tags.Items.SANDS)) {
            return "sand";
        }
        if (stack.is(Items.CLAY_BALL) || stack.is(Items.CLAY) || stack.is(ItemTags.TERRACOTTA)) {
            return "clay";
        }
        if (stack.is(Tags.Items.COBBLESTONES) || stack.is(Tags.Items.STONES) || stack.is(ItemTags.STONE_CRAFTING_MATERIALS)) {
            return "stone";
        }
        return OTHER;
    }

    public static ItemStack smeltIcon(String kind) {
        // "other" and any unknown group fall to the default.
        Item item = switch (kind) {
            case "ores" -> Items.RAW_IRON;
            case "food" -> Items.BEEF;
            case "sand" -> Items.SAND;
            case "clay" -> Items.CLAY_BALL;
            case "stone" -> Items.COBBLESTONE;
            default -> Items.OAK_LOG;
        };
        return new ItemStack(item);
    }

    public static Component smeltName(String kind) {
        return Component.translatable("screen.allayfolks.smelt." + kind);
    }
}
