// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** The common ("c") tags NeoForge defines. */
public class Tags {
    private static Identifier c(String path) {
        return Identifier.fromNamespaceAndPath("c", path);
    }

    public static class Biomes {
        public static final TagKey<Biome> IS_CAVE = tag("is_cave");
        public static final TagKey<Biome> IS_DESERT = tag("is_desert");
        public static final TagKey<Biome> IS_FLORAL = tag("is_floral");
        public static final TagKey<Biome> IS_LUSH = tag("is_lush");
        public static final TagKey<Biome> IS_MUSHROOM = tag("is_mushroom");
        public static final TagKey<Biome> IS_NETHER = tag("is_nether");
        public static final TagKey<Biome> IS_PLAINS = tag("is_plains");
        public static final TagKey<Biome> IS_RARE = tag("is_rare");
        public static final TagKey<Biome> IS_SNOWY = tag("is_snowy");
        public static final TagKey<Biome> IS_SPOOKY = tag("is_spooky");
        public static final TagKey<Biome> IS_SWAMP = tag("is_swamp");
        public static final TagKey<Biome> IS_UNDERGROUND = tag("is_underground");

        private static TagKey<Biome> tag(String path) {
            return TagKey.create(Registries.BIOME, c(path));
        }
    }

    /** Tags that exist for both blocks and their items, under one name. */
    public static class BlockItems {
        public static final BlockItemTag GLASS_BLOCKS = tag("glass_blocks");
        public static final BlockItemTag GLASS_PANES = tag("glass_panes");
        public static final BlockItemTag STORAGE_BLOCKS = tag("storage_blocks");

        private static BlockItemTag tag(String path) {
            return new BlockItemTag(TagKey.create(Registries.BLOCK, c(path)), TagKey.create(Registries.ITEM, c(path)));
        }
    }

    /** A block tag and the item tag of the same name. */
    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
    }

    public static class Blocks {
        public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, c("ores"));
        public static final TagKey<Block> STORAGE_BLOCKS = TagKey.create(Registries.BLOCK, c("storage_blocks"));
    }

    public static class EntityTypes {
        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, c("bosses"));
    }

    public static class Items {
        public static final TagKey<Item> CROPS = tag("crops");
        public static final TagKey<Item> EGGS = tag("eggs");
        public static final TagKey<Item> FEATHERS = tag("feathers");
        public static final TagKey<Item> FOODS_RAW_MEAT = tag("foods/raw_meat");
        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> LEATHERS = tag("leathers");
        public static final TagKey<Item> ORES = tag("ores");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");
        public static final TagKey<Item> SEEDS = tag("seeds");
        public static final TagKey<Item> STONES = tag("stones");

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, c(path));
        }
    }
}
