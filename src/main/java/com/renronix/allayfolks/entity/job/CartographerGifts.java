package com.renronix.allayfolks.entity.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.neoforge.common.Tags;

/**
 * What a Cartographer brings home from an expedition: a keepsake of a
 * structure it found, or of the biome along its route.
 */
public final class CartographerGifts {

    private CartographerGifts() {}

    /** A keepsake stack, its kind (0 biome, 1 structure) and the id it came from. */
    public record Gift(ItemStack item, int kind, Identifier from) {}

    /** One reward definition: the keepsake and how many go in a stack. */
    private record Keepsake(Item item, int count) {}

    /** Structure start path -> what that kind of structure brings. */
    private static final Map<String, Keepsake> STRUCTURES = new LinkedHashMap<>();
    /** Biome id -> what that biome brings home. */
    private static final Map<String, Keepsake> BIOMES = new LinkedHashMap<>();

    /** Biome tag fallbacks, in order: first matching tag wins. */
    private static final List<Map.Entry<TagKey<Biome>, Keepsake>> BY_TAG = new ArrayList<>();

    /**
     * Last resort of ofBiome, so every biome yields at least one feather.
     */
    private static final Keepsake FEATHER = new Keepsake(Items.FEATHER, 1);

    private static void biome(Item item, int count, String... ids) {
        // Keys carry the "minecraft:" namespace because ofBiome looks them up by the full id
        // string. Biomes of other namespaces never match here and fall through to saplings or
        // tags.
        for (String id : ids) BIOMES.put("minecraft:" + id, new Keepsake(item, count));
    }

    private static void structure(Item item, int count, String... starts) {
        // Keys are bare fragments, not ids. ofStructure walks them in insertion order, so if a
        // path contains two keys, the one registered first wins.
        for (String s : starts) STRUCTURES.put(s, new Keepsake(item, count));
    }

    private static void tag(TagKey<Biome> tag, Item item, int count) {
        // Appended in call order, and ofBiome stops at the first tag the biome has, so the order
        // of the tag() calls below matters.
        BY_TAG.add(Map.entry(tag, new Keepsake(item, count)));
    }

    static {
        // Botanical, exact by biome.
        biome(Items.SUNFLOWER, 1, "plains", "sunflower_plains");
        biome(Items.CORNFLOWER, 2, "meadow");
        biome(Items.OAK_SAPLING, 1, "forest", "windswept_forest");
        biome(Items.LILY_OF_THE_VALLEY, 2, "flower_forest");
        biome(Items.BIRCH_SAPLING, 1, "birch_forest", "old_growth_birch_forest");
        biome(Items.DARK_OAK_SAPLING, 1, "dark_forest");
        biome(Items.CHERRY_SAPLING, 1, "cherry_grove");
        biome(Items.SWEET_BERRIES, 4, "taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga", "snowy_taiga");
        biome(Items.SPRUCE_SAPLING, 1, "grove");
        biome(Items.SNOWBALL, 4, "snowy_plains", "snowy_slopes", "snowy_beach");
        biome(Items.PACKED_ICE, 1, "ice_spikes", "frozen_peaks", "jagged_peaks");
        biome(Items.CALCITE, 2, "stony_peaks");
        biome(Items.CACTUS, 1, "desert");
        biome(Items.RED_SAND, 4, "badlands", "eroded_badlands");
        biome(Items.DEAD_BUSH, 1, "wooded_badlands");
        biome(Items.ACACIA_SAPLING, 1, "savanna", "savanna_plateau", "windswept_savanna");
        biome(Items.COCOA_BEANS, 3, "jungle");
        biome(Items.BAMBOO, 3, "bamboo_jungle");
        biome(Items.MELON_SLICE, 3, "sparse_jungle");
        biome(Items.LILY_PAD, 2, "swamp");
        biome(Items.MANGROVE_PROPAGULE, 1, "mangrove_swamp");
        biome(Items.RED_MUSHROOM, 2, "mushroom_fields");
        biome(Items.SUGAR_CANE, 2, "beach");
        biome(Items.FLINT, 3, "stony_shore", "windswept_gravelly_hills");
        biome(Items.EMERALD, 1, "windswept_hills");

        // Water.
        biome(Items.CLAY_BALL, 4, "river");
        biome(Items.ICE, 1, "frozen_river", "frozen_ocean", "deep_frozen_ocean");
        biome(Items.KELP, 3, "ocean", "deep_ocean");
        biome(Items.COD, 1, "cold_ocean", "deep_cold_ocean");
        biome(Items.SEA_PICKLE, 2, "lukewarm_ocean", "deep_lukewarm_ocean");
        biome(Items.BRAIN_CORAL, 2, "warm_ocean");

        // Caves, the Nether and the End.
        biome(Items.POINTED_DRIPSTONE, 2, "dripstone_caves");
        biome(Items.GLOW_BERRIES, 3, "lush_caves");
        biome(Items.SCULK, 2, "deep_dark");
        biome(Items.QUARTZ, 4, "nether_wastes");
        biome(Items.CRIMSON_FUNGUS, 1, "crimson_forest");
        biome(Items.WARPED_FUNGUS, 1, "warped_forest");
        biome(Items.SOUL_SAND, 2, "soul_sand_valley");
        biome(Items.BASALT, 3, "basalt_deltas");
        biome(Items.CHORUS_FRUIT, 3, "end_highlands", "end_midlands", "end_barrens");
        biome(Items.END_STONE, 3, "the_end", "small_end_islands");

        // Structures: keys are matched against the structure id path.
        structure(Items.BREAD, 3, "village");
        structure(Items.ARROW, 4, "pillager_outpost");
        structure(Items.GOLD_NUGGET, 3, "desert_pyramid", "bastion", "ruined_portal");
        structure(Items.VINE, 2, "jungle_pyramid", "jungle_temple");
        structure(Items.SNOW_BLOCK, 1, "igloo");
        structure(Items.FERMENTED_SPIDER_EYE, 1, "swamp_hut");
        structure(Items.PAPER, 3, "shipwreck");
        structure(Items.PRISMARINE_SHARD, 3, "monument", "ocean_ruin");
        structure(Items.EMERALD, 1, "mansion");
        structure(Items.RAIL, 4, "mineshaft");
        structure(Items.BRICK, 3, "trail_ruins");
        structure(Items.CANDLE, 2, "ancient_city");
        structure(Items.COPPER_INGOT, 2, "trial_chambers");
        structure(Items.NETHER_BRICK, 4, "fortress");
        structure(Items.POPPED_CHORUS_FRUIT, 2, "end_city");

        // Classification fallbacks, ordered: first matching tag wins.
        tag(Tags.Biomes.IS_MUSHROOM, Items.RED_MUSHROOM, 2);
        tag(Tags.Biomes.IS_DESERT, Items.CACTUS, 1);
        tag(BiomeTags.IS_BADLANDS, Items.RED_SAND, 4);
        tag(Tags.Biomes.IS_SWAMP, Items.LILY_PAD, 2);
        tag(BiomeTags.IS_JUNGLE, Items.COCOA_BEANS, 3);
        tag(BiomeTags.IS_SAVANNA, Items.ACACIA_SAPLING, 1);
        tag(Tags.Biomes.IS_SNOWY, Items.SNOWBALL, 4);
        tag(BiomeTags.IS_TAIGA, Items.SWEET_BERRIES, 4);
        tag(BiomeTags.IS_OCEAN, Items.KELP, 3);
        tag(BiomeTags.IS_BEACH, Items.SUGAR_CANE, 2);
        tag(BiomeTags.IS_RIVER, Items.CLAY_BALL, 4);
        tag(BiomeTags.IS_MOUNTAIN, Items.CALCITE, 2);
        tag(BiomeTags.IS_NETHER, Items.QUARTZ, 4);
        tag(BiomeTags.IS_END, Items.CHORUS_FRUIT, 3);
        // Floral comes before forest, so a biome tagged both gives poppies rather than an oak
        // sapling.
        tag(Tags.Biomes.IS_FLORAL, Items.POPPY, 3);
        tag(BiomeTags.IS_FOREST, Items.OAK_SAPLING, 1);
        tag(Tags.Biomes.IS_PLAINS, Items.SUNFLOWER, 1);
    }

    /**
     * Pick a reward: half the time one of the structures it found (if any
     * has a keepsake), otherwise the biome at a point sampled along the route.
     */
    public static Gift pick(ServerLevel level, int fx, int fz, int x, int z,
                            List<Identifier> found, RandomSource random) {
        // Even when this branch is taken, a structure with no keepsake falls through to the biome.
        // The structure chance is therefore at most one half.
        if (!found.isEmpty() && random.nextBoolean()) {
            Identifier structure = found.get(random.nextInt(found.size()));
            Keepsake reward = ofStructure(structure);
            if (reward != null) return new Gift(new ItemStack(reward.item(), reward.count()), 1, structure);
        }
        // One of the points 1/6, 1/2 or 5/6 of the way along each axis of the
        // route, in chunks, turned into the block at that chunk's centre.
        int fraction = random.nextInt(3);
        // Picked independently of fraction, so there are nine possible sample points.
        int third = random.nextInt(3);
        // Multiplies before dividing, so short routes still spread out. Example: fx 0, x 12,
        // fraction 2 gives 0 + 12 * 5 / 6 = 10. Integer division truncates toward zero.
        int sx = fx + (x - fx) * (2 * fraction + 1) / 6, sz = fz + (z - fz) * (2 * third + 1) / 6;
        // Chunk to block, then to the chunk centre: chunk 10 becomes block 168.
        int cx = (sx << 4) + 8, cz = (sz << 4) + 8;
        // The biome comes from the biome source and climate noise, so the sampled chunk need not
        // be generated or loaded. Height is taken at sea level, in quart coordinates.
        Holder<Biome> biome = CartographerDestinations.biomeSource(level).createResolver(
                level.getChunkSource().randomState().createClimateSampler(SamplerContext.EMPTY_UNCACHED)).getNoiseBiome(
                QuartPos.fromBlock(cx), QuartPos.fromBlock(level.getSeaLevel()), QuartPos.fromBlock(cz));
        // A biome with no registry key is treated as plains, which the exact table maps to
        // sunflowers.
        Identifier id = biome.unwrapKey().map(ResourceKey::identifier)
                .orElse(Identifier.withDefaultNamespace("plains"));
        Keepsake reward = ofBiome(biome, id, random);
        return new Gift(new ItemStack(reward.item(), reward.count()), 0, id);
    }

    /** Match a structure id to what that kind of structure brings, or null. */
    @javax.annotation.Nullable
    static Keepsake ofStructure(Identifier structure) {
        String path = structure.getPath();
        // Only the last path segment is matched; "a/b/village_x" is tested as "village_x".
        path = path.substring(path.lastIndexOf('/') + 1);
        for (var entry : STRUCTURES.entrySet()) {
            // The first key found anywhere in the segment wins, so "village_plains" gives bread.
            if (path.startsWith(entry.getKey()) || path.contains(entry.getKey())) return entry.getValue();
        }
        return null;
    }

    /**
     * Whatever grows there: an exact biome match first, then a sapling of
     * the biome's own trees, then the biome tags, and a feather as the last
     * resort. Never returns null.
     */
    static Keepsake ofBiome(Holder<Biome> biome, Identifier id, RandomSource random) {
        // Looked up by the full "namespace:path" string, matching the keys written by biome().
        Keepsake exact = BIOMES.get(id.toString());
        if (exact != null) return exact;
        List<Item> saplings = saplingsOf(biome, id);
        // The sapling list is cached per id, but the choice among its entries is random on every
        // call.
        if (!saplings.isEmpty()) return new Keepsake(saplings.get(random.nextInt(saplings.size())), 1);
        for (var entry : BY_TAG) {
            if (biome.is(entry.getKey())) return entry.getValue();
        }
        return FEATHER;
    }

    /** Cache: biome id -> its trees' saplings. */
    private static final Map<Identifier, List<Item>> SAPLINGS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The saplings this biome's trees grow from: the trunk and foliage
     * providers of each {@link TreeFeature} in its generation settings name
     * blocks, and those block names lead to registered saplings.
     */
    public static List<Item> saplingsOf(Holder<Biome> biome, Identifier id) {
        // Cached by id only, for the life of the class. A later call with the same id reuses the
        // first result and ignores the holder passed in.
        return SAPLINGS.computeIfAbsent(id, key -> {
            Set<Item> found = new LinkedHashSet<>();
            // A fixed seed makes providers that choose randomly return the same block each time.
            // Each provider is sampled once, so it contributes at most one block.
            RandomSource random = RandomSource.create(0L);
            for (HolderSet<PlacedFeature> step : biome.value().getGenerationSettings().features()) {
                step.forEach(placed -> placed.value().getFeatures().forEach(configured -> {
                    Object feature = configured.value();
                    if (!(feature instanceof TreeFeature tree)) return;
                    // Both calls share one try block. If the foliage provider throws, the sapling
                    // already found from the trunk is kept.
                    try {
                        addSapling(found, tree.trunkProvider().value()
                                .getState(null, random, BlockPos.ZERO).getBlock());
                        addSapling(found, tree.foliageProvider().value()
                                .getState(null, random, BlockPos.ZERO).getBlock());
                    } catch (RuntimeException ignored) {
                        // a provider that needs a real level is skipped
                    }
                }));
            }
            // The set drops duplicates and keeps discovery order. The copy is immutable, so the
            // cached list can be handed out freely.
            return List.copyOf(found);
        });
    }

    /** A tree block's name -> the sapling of its namespace, if it has one. */
    private static void addSapling(Set<Item> found, Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        String path = id.getPath();
        // Only the first matching suffix is used. Example: "stripped_oak_log" becomes "oak", which
        // leads to "oak_sapling".
        for (String part : new String[] { "_log", "_leaves", "_stem", "_wood" }) {
            if (!path.endsWith(part)) continue;
            String kind = path.substring(0, path.length() - part.length())
                    .replace("stripped_", "");
            for (String ending : new String[] { "_sapling", "_propagule" }) {
                // An unknown item id resolves to air, which is the signal to try the next ending.
                // Mangrove has no "_sapling", so it falls through to "_propagule".
                Item sapling = BuiltInRegistries.ITEM.getValue(
                        Identifier.fromNamespaceAndPath(id.getNamespace(), kind + ending));
                if (sapling != Items.AIR) {
                    found.add(sapling);
                    return;
                }
            }
            // A stem with no matching sapling, such as "crimson_stem", adds nothing.
            return; // a block of this tree either has its sapling or none
        }
    }

    /**
     * The keepsake item for a remembered find of the given kind
     * (0 biome, otherwise structure), or null when none matches.
     */
    @javax.annotation.Nullable
    public static Item forId(int kind, String id) {
        // Biomes get only the exact table, with no sapling or tag fallback, so ids outside it
        // yield null. A structure id that does not parse makes Identifier.parse throw.
        Keepsake reward = kind == 0 ? BIOMES.get(id) : ofStructure(Identifier.parse(id));
        return reward == null ? null : reward.item();
    }
}
