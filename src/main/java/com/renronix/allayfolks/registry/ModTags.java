package com.renronix.allayfolks.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;

// Tag keys used across the mod. Each inner class groups the tags for one registry so callers
// reference them directly, e.g. ModTags.Blocks.TREE_GROUND or ModTags.Items.CHEF_TOOLS.
public class ModTags {

    // Item tags
    public static class Items {
        // Items an Allay can use as a light source.
        public static final TagKey<Item> ALLAY_LIGHT_SOURCES = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "allay_light_sources"));

        // Foods an Allay can slice.
        public static final TagKey<Item> ALLAY_SLICED_FOODS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "allay_sliced_foods"));

        // Bags an Allay can use to carry items.
        public static final TagKey<Item> PACK_RAT_BAGS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "pack_rat_bags"));

        // Tools an Allay chef uses.
        public static final TagKey<Item> CHEF_TOOLS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "chef_tools"));

        // Ingredients an Allay chef cooks with.
        public static final TagKey<Item> CHEF_INGREDIENTS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "chef_ingredients"));

        // Items counted as smelter fuel.
        public static final TagKey<Item> SMELTER_FUELS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "smelter_fuels"));

        // Items skipped instead of smelted.
        public static final TagKey<Item> SMELTER_SKIPS = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "smelter_skips"));

        // Dishes an Allay chef makes.
        public static final TagKey<Item> CHEF_DISHES = TagKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath("allayfolks", "chef_dishes"));

        // Food tags created on demand and cached by id: "allay_foods/<variantId>" for allayFood,
        // and "cap/<dye>" keys for mushroomCap.
        private static final Map<String, TagKey<Item>> ALLAY_FOODS = new ConcurrentHashMap<>();

        /**
         * Returns the tag allayfolks:allay_foods/<variantId>, so variantId must only hold
         * characters valid in an identifier path. Repeated calls with the same id return the
         * cached TagKey instance.
         */
        public static TagKey<Item> allayFood(String variantId) {
            // ConcurrentHashMap.computeIfAbsent keeps creation atomic, so threads asking for the
            // same id at once still share one key.
            return ALLAY_FOODS.computeIfAbsent(variantId, id -> TagKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("allayfolks", "allay_foods/" + id)));
        }

        // Mushroom cap tag for a dye color, "mushroom_caps/<dye>".
        public static TagKey<Item> mushroomCap(DyeColor dye) {
            // This shares the cache with allayFood under a "cap/" key prefix, so a variant id must
            // not start with "cap/". For example, DyeColor.RED is cached under "cap/red" and
            // yields allayfolks:mushroom_caps/red.
            return ALLAY_FOODS.computeIfAbsent("cap/" + dye.getName(), id -> TagKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("allayfolks", "mushroom_caps/" + dye.getName())));
        }
    }

    // Block tags
    public static class Blocks {
        // Crops a farmer will tend and harvest.
        public static final TagKey<Block> ALLAY_FARMER_CROPS = create("allay_farmer_crops");

        // Tall crops a farmer tends.
        public static final TagKey<Block> ALLAY_FARMER_TALL_CROPS = create("allay_farmer_tall_crops");

        // Blocks a farmer ignores.
        public static final TagKey<Block> ALLAY_FARMER_IGNORED = create("allay_farmer_ignored");

        // Plants a farmer picks.
        public static final TagKey<Block> ALLAY_FARMER_PICKABLE = create("allay_farmer_pickable");

        // Plants a farmer scythes.
        public static final TagKey<Block> ALLAY_FARMER_SCYTHED = create("allay_farmer_scythed");

        // Blocks that serve as an Allay chef's station.
        public static final TagKey<Block> CHEF_STATIONS = create("chef_stations");

        // Containers an Allay can store items in.
        public static final TagKey<Block> ALLAY_STORAGE = create("allay_storage");

        // Blocks Allays should not treat as storage.
        public static final TagKey<Block> NOT_ALLAY_STORAGE = create("not_allay_storage");

        // Ground blocks a tree can grow on.
        public static final TagKey<Block> TREE_GROUND = create("tree_ground");

        // Leaf and foliage blocks that make up a tree's crown.
        public static final TagKey<Block> TREE_FOLIAGE = create("tree_foliage");

        // Blocks that hang off a tree but don't form the trunk
        public static final TagKey<Block> TREE_ATTACHMENTS = create("tree_attachments");

        // Man-made blocks that mark something as not a natural tree.
        public static final TagKey<Block> TREE_MAN_MADE = create("tree_man_made");

        /**
         * Pins every block tag in this class to the allayfolks namespace, so only the path is
         * given at each field.
         */
        private static TagKey<Block> create(String name) {
            // Creating a TagKey only names the tag. Which blocks belong to it comes from tag data,
            // and an empty or absent tag matches nothing.
            return TagKey.create(Registries.BLOCK,
                    Identifier.fromNamespaceAndPath("allayfolks", name));
        }
    }

    // Worldgen structure tags
    public static class Structures {
        /**
         * Structure tag allayfolks:allay_homes. Its members are set by tag data rather than by the
         * structure types registered in code.
         */
        public static final TagKey<Structure> ALLAY_HOMES = TagKey.create(Registries.STRUCTURE,
                Identifier.fromNamespaceAndPath("allayfolks", "allay_homes"));
    }

    // Entity tags
    public static class Entities {
        // Mobs that can be caught in a jar.
        public static final TagKey<EntityType<?>> JAR_CATCHABLE = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("allayfolks", "jar_catchable"));

        // Livestock an Allay rancher will handle.
        public static final TagKey<EntityType<?>> RANCHER_LIVESTOCK = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("allayfolks", "rancher_livestock"));

        // Animals an Allay shepherd will tend.
        public static final TagKey<EntityType<?>> SHEPHERD_ANIMALS = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("allayfolks", "shepherd_animals"));

        // Animals excluded from the shepherd's care.
        public static final TagKey<EntityType<?>> NOT_SHEPHERD_ANIMALS = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("allayfolks", "not_shepherd_animals"));

        // Livestock excluded from the rancher's care.
        public static final TagKey<EntityType<?>> NOT_RANCHER_LIVESTOCK = TagKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("allayfolks", "not_rancher_livestock"));
    }
}
