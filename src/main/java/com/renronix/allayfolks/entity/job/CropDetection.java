package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.AllayFolks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The questions crop harvesting asks, answered by looking at blocks, drops and
 * recipes rather than by list.
 */
public final class CropDetection {

    private CropDetection() {}

    /**
     * One growth-stage family: its first and last stage blocks, this block's stage
     * number, whether the family is an upper half, and the last stage of the
     * matching top-half family, or null where there is none.
     */
    public record Stages(net.minecraft.world.level.block.Block first,
                         net.minecraft.world.level.block.Block last, int at, boolean upper,
                         @Nullable net.minecraft.world.level.block.Block lastTop) {}

    /** Whether the last stage gives more than the first on its own, and with its top half counted. */
    private record Ripeness(boolean alone, boolean withTop) {}

    /** Picked by hand, answered once per block rather than once per plant. */
    private static final Map<net.minecraft.world.level.block.Block, Boolean> HAND =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /**
     * Whether this block is an aging plant that answers a click, so it is picked
     * by hand. The answer is read off the class chain and kept per block.
     */
    public static boolean picksByHand(BlockState state) {
        net.minecraft.world.level.block.Block block = state.getBlock();
        // computeIfAbsent on a synchronized map runs this check under the map's lock. Each block's
        // class chain is reflected over once, and false is kept as well as true.
        return HAND.computeIfAbsent(block, b ->
                (b instanceof net.minecraft.world.level.block.BonemealableBlock
                            || b instanceof net.minecraft.world.level.block.VegetationBlock
                            || b instanceof net.minecraft.world.level.block.VineBlock
                            || b instanceof net.minecraft.world.level.block.LeavesBlock
                            || b instanceof net.minecraft.world.level.block.CropBlock)
                        && b.defaultBlockState().getProperties().stream().anyMatch(p ->
                        p instanceof IntegerProperty && "age".equals(p.getName()))
                        && answersClicks(b.getClass()));
    }

    /** Whether a non-vanilla class in this chain overrides {@code useWithoutItem} or {@code useItemOn}. */
    public static boolean answersClicks(Class<?> type) {
        // The walk stops at Block itself and at the first net.minecraft class, so only overrides
        // in mod classes count. A null type gives false.
        for (Class<?> c = type; c != null && c != net.minecraft.world.level.block.Block.class
                && !c.getName().startsWith("net.minecraft."); c = c.getSuperclass()) {
            for (java.lang.reflect.Method method : c.getDeclaredMethods()) {
                Class<?>[] args = method.getParameterTypes();
                // This matches by name, parameter count and the types at fixed slots, not the full
                // signature: five parameters, with Player fourth and BlockHitResult fifth.
                if ("useWithoutItem".equals(method.getName()) && args.length == 5
                        && args[3] == net.minecraft.world.entity.player.Player.class
                        && args[4] == net.minecraft.world.phys.BlockHitResult.class) return true;
                // Seven parameters, with ItemStack first and BlockHitResult last.
                if ("useItemOn".equals(method.getName()) && args.length == 7
                        && args[0] == net.minecraft.world.item.ItemStack.class
                        && args[6] == net.minecraft.world.phys.BlockHitResult.class) return true;
            }
        }
        return false;
    }

    /**
     * A state that admits it has no fruit yet: some property that is not about
     * placement reads {@code none}.
     */
    public static boolean saysNoFruit(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            // Placement properties are skipped, so one of them reading none does not mark a bare
            // state.
            if (STRUCTURAL.contains(property.getName())) continue;
            if ("none".equals(nameOf(state, property))) return true;
        }
        return false;
    }

    /**
     * This binds the property's type so its own getValue result can be handed to its getName.
     */
    private static <T extends Comparable<T>> String nameOf(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /** How many bare picks in a row make a block count as having nothing to pick. */
    static final int EMPTY_PICKS = 3;

    /** Whether a block has come up bare {@value #EMPTY_PICKS} times running. */
    public static boolean hasNothingToPick(net.minecraft.world.level.block.Block block) {
        return EMPTY.getOrDefault(block, 0) >= EMPTY_PICKS;
    }

    public static void pickedNothing(net.minecraft.world.level.block.Block block) {
        // Each bare pick adds one. The count keeps rising past EMPTY_PICKS until pickedSomething
        // or forget clears it.
        EMPTY.merge(block, 1, Integer::sum);
    }

    public static void pickedSomething(net.minecraft.world.level.block.Block block) {
        EMPTY.remove(block);
    }

    private static final Map<net.minecraft.world.level.block.Block, Integer> EMPTY =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /**
     * Whether a ripe modded crop drops nothing but its own seed, at most one over
     * six rolls of its loot table. Vanilla blocks are exempt.
     */
    public static boolean dropsOnlySeed(ServerLevel level, BlockPos pos,
                                        BlockState ripe) {
        net.minecraft.world.level.block.Block block = ripe.getBlock();
        // Vanilla blocks return false before the cache and are never stored.
        if ("minecraft".equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace()))
            return false;
        // Any non-seed drop settles the answer as false at once, and a throw also caches false.
        // Six rolls keep the best count: rolls of 1, 0 and 2 seeds give 2, a harvest, so false.
        return SEED_ONLY.computeIfAbsent(block, b -> {
            try {
                Item seed = ripe.getCloneItemStack(level, pos, false).getItem();
                int most = 0;
                for (int roll = 0; roll < 6; roll++) {
                    int seeds = 0;
                    for (ItemStack drop : net.minecraft.world.level.block.Block.getDrops(
                            ripe, level, pos, null)) {
                        if (drop.isEmpty()) continue;
                        if (!drop.is(seed)) return false; // it gives something besides the seed
                        seeds += drop.getCount();
                    }
                    most = Math.max(most, seeds);
                }
                // More than one seed counts as a harvest.
                return most <= 1;
            } catch (RuntimeException | LinkageError e) { return false; }
        });
    }

    private static final Map<net.minecraft.world.level.block.Block, Boolean> SEED_ONLY =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** Ripeness of each last-stage block, judged once. */
    private static final Map<net.minecraft.world.level.block.Block, Ripeness> STAGE_GIVES =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** Stand-in Mega answers for tests, checked before anything else. */
    public static final Map<Block, Block> megaForTests =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** The Mega crop of each block, or {@link #NOT_MEGA}, computed once per block. */
    private static final Map<Block, Block> MEGA =
            Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** Blocks grouped into growth-stage families, or null until first asked. */
    private static volatile Map<Block, Stages> stages;

    /** Which crop each harvest drop comes from, or null until first asked. */
    private static volatile Map<Item, Block> planted;

    /** Memoised absence, so a block that is no Mega is not judged again. */
    private static final Block NOT_MEGA = Blocks.AIR;

    /** Clears every cache. */
    public static void forget() {
        HAND.clear();
        EMPTY.clear();
        SEED_ONLY.clear();
        STAGE_GIVES.clear();
        MEGA.clear();
        // The lazy tables return to null and are rebuilt from the registries on next use.
        stages = null;
        planted = null;
    }

    /**
     * The growth-stage family of a modded block, or null. A family is namespace,
     * stem and half marker of block ids ending in a stage number, with at least
     * three stages in an unbroken run.
     */
    @Nullable
    public static Stages stagesOf(Block block) {
        Map<Block, Stages> table = stages;
        // Two threads may both build the table, and the last write wins. Each one publishes a
        // fully built map through the volatile field.
        if (table == null) { table = findStages(); stages = table; }
        return table.get(block);
    }

    private static Map<Block, Stages> findStages() {
        Map<String, java.util.TreeMap<Integer, Block>> grouped = new HashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            net.minecraft.resources.Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if ("minecraft".equals(id.getNamespace())) continue;
            // STAGE splits a path into stem, stage number and optional half marker. For example,
            // "corn_stage3_lower" gives "corn_stage", 3 and "_lower".
            Matcher m = STAGE.matcher(id.getPath());
            // An empty stem, from a path made of digits only, is skipped.
            if (!m.matches() || m.group(1).isEmpty()) continue;
            // Stage blocks have no collision, no fluid, no age and no block entity.
            try {
                // The state is tested in an empty world at the origin; a block whose checks throw
                // is left out.
                BlockState state = block.defaultBlockState();
                if (!state.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO).isEmpty()
                        || !state.getFluidState().isEmpty()
                        || state.getProperties().stream().anyMatch(p ->
                        p instanceof net.minecraft.world.level.block.state.properties.IntegerProperty
                        && "age".equals(p.getName()))
                        || block instanceof net.minecraft.world.level.block.EntityBlock) continue;
            } catch (RuntimeException | LinkageError ignored) { continue; }
            // The half marker is part of the key, so each half is its own family.
            grouped.computeIfAbsent(
                            id.getNamespace() + ":" + m.group(1) + "#" + m.group(3),
                            k -> new java.util.TreeMap<>())
                    .put(Integer.parseInt(m.group(2)), block);
        }
        Map<Block, Stages> result = new java.util.IdentityHashMap<>();
        List<String> named = new ArrayList<>();
        // Keys look like "ns:corn_stage#_lower"; a family without a marker ends in "#".
        for (var family : grouped.entrySet()) {
            // Stages 0, 1, 2 pass (2 - 0 + 1 = 3 members). Stages 1, 2, 4 fail (4 - 1 + 1 = 4, but
            // only 3 members).
            var members = family.getValue();
            // At least three stages, numbered without gaps.
            if (members.size() < 3 || members.lastKey() - members.firstKey() + 1
                    != members.size()) continue;
            Block first;
            Block last = members.get(members.lastKey());
            // The key's path is wrapped in underscores with '#' as '_'. For example,
            // "corn_stage#_upper" becomes "_corn_stage__upper_", so a marker matches only as a
            // whole word. A stem holding _top_ or _upper_ also counts as upper.
            String words = "_" + family.getKey()
                    .substring(family.getKey().indexOf(':') + 1).replace("#", "_") + "_";
            boolean upper = UPPER_PARTS.stream().anyMatch(part -> words.contains(part + "_"));
            // Sister and top families are read from grouped, so they are used even when they
            // failed the three-stage check themselves. For a key with no marker, plainKey returns
            // the same key, so the identity test below keeps a family from being its own sister.
            var sisterPlain = grouped.get(plainKey(family.getKey()));
            // A lower half starts from the first stage of its plain sister family, if there is one.
            if (!upper && sisterPlain != null && sisterPlain != members)
                first = sisterPlain.get(sisterPlain.firstKey());
            else
                first = members.get(members.firstKey());
            net.minecraft.world.level.block.Block lastTop = null;
            if (!upper) {
                var tops = topFamily(family.getKey(), grouped);
                if (tops != null) lastTop = tops.get(tops.lastKey());
            }
            // Every block of a family shares first, last and lastTop; only the stage number
            // differs.
            for (var stem : members.entrySet())
                result.put(stem.getValue(), new Stages(first, last, stem.getKey(), upper, lastTop));
            // '#' shows as 'N' in the log line only; the keys themselves are unchanged.
            named.add(family.getKey().replace('#', 'N'));
        }
        if (!named.isEmpty()) {
            Collections.sort(named);
            AllayFolks.LOGGER.info("Crops: {} grown a block per stage: {}", named.size(), named);
        }
        return result;
    }

    /** The top-half family matching a lower-half family key, or null. */
    @Nullable
    private static TreeMap<Integer, Block> topFamily(String key, Map<String, TreeMap<Integer, Block>> families) {
        // Candidates are tried in topKeys order, "_top" before "_upper", and the first family
        // found wins.
        for (String candidate : topKeys(key)) {
            TreeMap<Integer, Block> tops = families.get(candidate);
            if (tops != null) return tops;
        }
        return null;
    }

    /** The keys a top half of this family could have: "_lower" or "_bottom" swapped for "_top" and "_upper". */
    public static List<String> topKeys(String key) {
        List<String> keys = new ArrayList<>();
        // Each marker found yields two candidates, and a key with neither yields an empty list.
        for (String low : List.of("_lower", "_bottom")) {
            if (key.contains(low)) {
                keys.add(key.replace(low, "_top"));
                keys.add(key.replace(low, "_upper"));
            }
        }
        return keys;
    }

    /** The head-part markers of an upper half. */
    private static final java.util.Set<String> UPPER_PARTS = java.util.Set.of("_upper", "_top");

    /** Properties that say how the block is placed rather than where it is in its life. */
    private static final java.util.Set<String> STRUCTURAL = java.util.Set.of(
            "type", "facing", "axis", "shape", "part", "half", "connection", "attachment",
            "attach_face", "side", "direction", "north", "south", "east", "west",
            "up", "down", "waterlogged", "persistent", "distance");

    static @Nullable ServerLevel server(Level level) {
        // Null on a client level or off the server thread.
        return level instanceof ServerLevel s && s.getServer().isSameThread() ? s : null;
    }

    /** How many of a planted crop's drop make a Mega. */
    static final int MEGA_LEAST = 8;

    private static final Pattern STAGE =
            Pattern.compile("^(.*?)(\\d+)((?:_(?:lower|upper|top|bottom))?)$");

    /** The family key with its "_lower" or "_bottom" marker taken off. */
    public static String plainKey(String key) {
        // Markers are removed wherever they appear, stem included. For example, "ns:corn#_lower"
        // gives "ns:corn#".
        return key.replace("_lower", "").replace("_bottom", "");
    }

    /**
     * Whether this block is the last stage of a lower or single stage family and
     * gives more than the first stage, on its own or together with its grown top
     * half above it.
     */
    public static boolean isRipeStage(ServerLevel level, BlockPos pos, BlockState state) {
        Stages stage = stagesOf(state.getBlock());
        // Only the last stage of a lower or single family can be ripe.
        if (stage == null || stage.upper() || state.getBlock() != stage.last())
            return false;
        // A block with a double-block half must be the lower half.
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                != net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER)
            return false;
        // The answer is cached per block, so drops are rolled once, at the first position asked. A
        // failure is cached as unripe.
        Ripeness ripe = STAGE_GIVES.computeIfAbsent(state.getBlock(), b -> {
            try {
                // The first stage is rolled at this position too, and each side leaves out its own
                // block item.
                var plain = mostGiven(stage.first().defaultBlockState(), level, pos);
                var alone = mostGiven(state, level, pos);
                if (stage.lastTop() == null)
                    return new Ripeness(givesMore(alone, plain), false);
                // The top half's drops count toward this one when the top stands above it.
                var withHead = new java.util.IdentityHashMap<Item, Integer>(alone);
                // The top's drops are rolled at this block's position, not the one above.
                mostGiven(stage.lastTop().defaultBlockState(), level, pos)
                        .forEach((item, count) -> withHead.merge(item, count, Integer::sum));
                return new Ripeness(givesMore(alone, plain), givesMore(withHead, plain));
            } catch (RuntimeException | LinkageError e) {
                return new Ripeness(false, false);
            }
        });
        if (ripe.alone()) return true;
        // withTop counts only while the grown top stands right above; alone needs no neighbour.
        return ripe.withTop()
                && level.getBlockState(pos.above()).is(stage.lastTop());
    }

    /** The most of each item given over four rolls, the block's own item left out. */
    private static Map<Item, Integer> mostGiven(BlockState state, ServerLevel level, BlockPos pos) {
        var most = new java.util.IdentityHashMap<Item, Integer>();
        // Per item, the best of four rolls is kept, not the sum: rolls of 1, 3 and 2 carrots give
        // 3.
        for (int roll = 0; roll < 4; roll++)
            counts(net.minecraft.world.level.block.Block.getDrops(state, level, pos, null),
                    state.getBlock().asItem()).forEach((item, n) -> most.merge(item, n, Math::max));
        return most;
    }

    /** Drops exclusive of the plant itself, tallied by item. */
    public static Map<Item, Integer> counts(List<ItemStack> drops, Item self) {
        Map<Item, Integer> counts = new java.util.IdentityHashMap<>();
        for (ItemStack drop : drops) {
            // Same-item stacks add up: stacks of 2 and 3 wheat give 5.
            if (drop.isEmpty() || drop.getItem() == self || drop.getItem() == Items.AIR) continue;
            counts.merge(drop.getItem(), drop.getCount(), Integer::sum);
        }
        return counts;
    }

    /** Whether a later stage gives more of anything than the first one does. */
    public static boolean givesMore(Map<Item, Integer> stage, Map<Item, Integer> first) {
        // Only items the stage gives are checked; something only the first stage gives never
        // counts against it. For example, first {seeds:1} against stage {seeds:1, wheat:1} gives
        // true.
        return stage.entrySet().stream()
                .anyMatch(give -> give.getValue() > first.getOrDefault(give.getKey(), 0));
    }

    /**
     * The crop a modded Mega block stands for, or null for everything else. Only
     * blocks on farmland or dirt that are no crop, vegetation or block entity are
     * asked about.
     */
    @Nullable
    public static Block megaCropOf(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.getBlock();
        // The test table is read before the namespace check, so tests can name vanilla blocks.
        Block fixed = megaForTests.get(block);
        if (fixed != null) return fixed;
        if ("minecraft".equals(BuiltInRegistries.BLOCK.getKey(block).getNamespace())
                || state.isAir()) return null;
        if (block instanceof net.minecraft.world.level.block.CropBlock
                || block instanceof net.minecraft.world.level.block.VegetationBlock
                || block instanceof net.minecraft.world.level.block.EntityBlock) return null;
        // The soil test is not cached, so the same block can answer differently on other ground.
        // Only the drop judgment below is kept per block, made at the first position asked.
        BlockState soil = level.getBlockState(pos.below());
        if (!(soil.getBlock() instanceof net.minecraft.world.level.block.FarmlandBlock)
                && !soil.is(net.minecraft.tags.BlockTags.DIRT)) return null;
        Block answer = MEGA.computeIfAbsent(block, b -> {
            try {
                Block mega = megaOf(state, level, pos);
                // computeIfAbsent stores nothing when the function returns null, so absence is
                // stored as NOT_MEGA to be remembered. Air can stand for it because air states
                // return null before the cache.
                return mega == null ? NOT_MEGA : mega;
            } catch (RuntimeException | LinkageError e) {
                return NOT_MEGA;
            }
        });
        return answer == NOT_MEGA ? null : answer;
    }

    @Nullable
    public static Block megaOf(BlockState state, ServerLevel level, BlockPos pos) {
        var drops = net.minecraft.world.level.block.Block.getDrops(state, level, pos, null);
        Block mega = megaRule(drops, state.getBlock().asItem(), plantedFrom(level, pos));
        // A block that a recipe makes is not a Mega.
        return mega == null || isCrafted(level, state.getBlock().asItem()) ? null : mega;
    }

    /** Whether any recipe has this item as its result. */
    public static boolean isCrafted(ServerLevel level, Item item) {
        // Every recipe is scanned on each call, and one that throws while giving its result is
        // skipped.
        for (var recipe : level.recipeAccess().getRecipes()) {
            try {
                if (!ChefRecipes.resultOf(recipe.value(), level).is(item)) continue;
                return true;
            } catch (RuntimeException | LinkageError ignored) {}
        }
        return false;
    }

    /**
     * The crop whose harvest this block drops at least {@value #MEGA_LEAST} of,
     * or null. Pure, so it can be checked against drop lists directly.
     */
    @Nullable
    public static Block megaRule(List<ItemStack> drops, Item self, Map<Item, Block> plantedFrom) {
        // IdentityHashMap order is unspecified, so when two items qualify, either crop may come
        // back. For example, 9 wheat, where wheat maps to the wheat crop, returns that crop; 7
        // returns null.
        for (var drop : counts(drops, self).entrySet()) {
            Block crop = plantedFrom.get(drop.getKey());
            if (crop != null && drop.getValue() >= MEGA_LEAST) return crop;
        }
        return null;
    }

    /**
     * Which crop each item comes from: the crop's own block items, and what its
     * fully grown stage drops besides its seed. Computed once.
     */
    public static Map<Item, Block> plantedFrom(ServerLevel level, BlockPos pos) {
        // This is the same lazy publish as stagesOf: a race may build the map twice. The first
        // caller's pos is used for every drop roll.
        Map<Item, Block> result = planted;
        if (result != null) return result;
        result = new java.util.IdentityHashMap<>();
        List<net.minecraft.world.level.block.Block> plants = new ArrayList<>();
        for (net.minecraft.world.level.block.Block plant : BuiltInRegistries.BLOCK) {
            BlockState young = plant.defaultBlockState();
            // A block counts as a crop by class or by the crops tag.
            if (!(plant instanceof net.minecraft.world.level.block.CropBlock)
                    && !young.is(net.minecraft.tags.BlockTags.CROPS)) continue;
            plants.add(plant);
            // The block item, or the clone of the young stage, when it places this block.
            try {
                // putIfAbsent keeps the first claim, so block items from this pass outrank drops.
                // Among crops sharing an item, registry order decides.
                Item direct = plant.asItem();
                if (direct instanceof net.minecraft.world.item.BlockItem bi
                        && bi.getBlock() == plant) result.putIfAbsent(direct, plant);
                Item cloned = young.getCloneItemStack(level, BlockPos.ZERO, false).getItem();
                if (cloned instanceof net.minecraft.world.item.BlockItem bi
                        && bi.getBlock() == plant) result.putIfAbsent(cloned, plant);
            } catch (RuntimeException | LinkageError e) {
                // The drop scan below still covers this block.
            }
        }
        for (net.minecraft.world.level.block.Block plant : plants) {
            try {
                BlockState grown = fullyGrown(plant);
                // The grown stage's clone item is taken as the seed and left out of the drop scan.
                Item seedling = grown.getCloneItemStack(level, BlockPos.ZERO, false).getItem();
                // Three rolls; every item dropped besides the seed counts.
                for (int roll = 0; roll < 3; roll++)
                    for (Item item : counts(net.minecraft.world.level.block.Block.getDrops(
                            grown, level, pos, null), seedling).keySet())
                        result.putIfAbsent(item, plant);
            } catch (RuntimeException | LinkageError ignored) {}
        }
        planted = result;
        return result;
    }

    private static BlockState fullyGrown(net.minecraft.world.level.block.Block plant) {
        BlockState state = plant.defaultBlockState();
        for (Property<?> property : state.getProperties())
            if (property instanceof IntegerProperty age && "age".equals(age.getName()))
                return state.setValue(age, java.util.Collections.max(age.getPossibleValues()));
        return state;
    }
}
