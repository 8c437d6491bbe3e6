package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.ChefMachine;
import com.renronix.allayfolks.entity.job.ChefRecipes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * The Chef Allay against every station the kitchen knows and the recipes
 * it works out of the world, with what is found written to report files.
 *
 * <ul>
 * <li><b>survey</b> - for every kind of dish the game knows, the blocks
 *     it is cooked on and what each block offers for items.</li>
 *
 * <li><b>chefAtEveryStation</b> - a Chef at every station, ordered one
 *     dish. Its order has to be accepted, carried out, and handed
 *     over.</li>
 *
 * <li><b>bigOrderAtEveryStation</b> - a Chef at every station, ordered
 *     a large batch of one dish.</li>
 *
 * <li><b>sameFoods</b> - which foods have one name in more than one mod,
 *     and which {@code c:} tags the recipes use.</li>
 *
 * <li><b>everyStation</b> - every station with up to two dishes of each
 *     kind, cold and heated, loaded and clicked directly; a dish counts
 *     as finished when {@link ChefMachine#ready} says it is.</li>
 *
 * <li><b>sharedFoodsReachTheRecipes</b> - foods of one name in different
 *     mods share a tag, the listed look-alikes stay out of it, and every
 *     tagged recipe ingredient takes every item in its tag.</li>
 *
 * <li><b>sameDishGivesTheSameAmount</b> - a dish gives the same amount
 *     whichever of its recipes makes it.</li>
 * </ul>
 */
public class ChefStationSweep {

    private static final String PLATFORM = "platform";
    /**
     * The number of generated tests in each of chefAtEveryStation and bigOrderAtEveryStation.
     */
    private static final int CHEF_TESTS = 40;
    /**
     * The timeout for a one-dish chef test. chefUsing reports STUCK two ticks before it.
     */
    private static final int CHEF_TICKS = 8000;

    /** Every kind of dish against the block it is cooked on. */
    @GameTest(template = PLATFORM, timeoutTicks = 200)
    public static void survey(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Map<Identifier, List<ChefRecipes.Cook>> byType = new TreeMap<>();
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(level)) {
            byType.computeIfAbsent(cook.type(), t -> new ArrayList<>()).add(cook);
        }

        List<String> lines = new ArrayList<>();
        BlockPos pos = helper.absolutePos(new BlockPos(4, 1, 4));
        for (Map.Entry<Identifier, List<ChefRecipes.Cook>> entry : byType.entrySet()) {
            ChefRecipes.Cook sample = entry.getValue().get(0);
            lines.add(entry.getKey() + " (" + entry.getValue().size() + " dishes, e.g. "
                    + sample.id() + ", " + sample.ingredients().size() + " ingredients, "
                    + sample.time() + " ticks)");
            // A dish kind with no station block is marked as such and lists no blocks.
            if (ChefRecipes.stationsOf(entry.getKey()).isEmpty())
                lines.add("    NO STATION");
            for (Block block : ChefRecipes.stationsOf(entry.getKey()))
                lines.add("    " + BuiltInRegistries.BLOCK.getKey(block) + " [" + block.getClass().getSimpleName() + "] "
                        + offers(level, pos, block));
        }
        try {
            // Written relative to the working directory of the running server.
            Files.write(Path.of("stations.txt"), lines);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    /**
     * Foods with one name in more than one mod, with their {@code c:} tags,
     * and every {@code c:} tag the recipes use, most used first, with the
     * items in it.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void sameFoods(GameTestHelper helper) {
        Map<String, List<Item>> byName = new TreeMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            // The name is the last underscore-separated word of the path, so cooked_bacon groups
            // under bacon. A path with no underscore is its own name.
            String[] words = BuiltInRegistries.ITEM.getKey(item).getPath().split("_");
            if (!ChefRecipes.isKitchenIngredient(new ItemStack(item))) continue;
            String name = words[words.length - 1];
            byName.computeIfAbsent(name, n -> new ArrayList<>()).add(item);
        }
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, List<Item>> entry : byName.entrySet()) {
            long mods = entry.getValue().stream()
                    .map(item -> BuiltInRegistries.ITEM.getKey(item).getNamespace()).distinct().count();
            // A name used by only one mod isn't reported.
            if (mods < 2) continue;
            lines.add(entry.getKey() + " (" + entry.getValue().size() + " items, " + mods + " mods)");
            for (Item item : entry.getValue()) {
                List<String> tags = item.builtInRegistryHolder().tags()
                        .map(t -> t.location().toString()).filter(t -> t.startsWith("c:")).sorted().toList();
                lines.add("    " + BuiltInRegistries.ITEM.getKey(item) + " " + tags);
            }
        }

        // Count the tags by what the recipes use, not by what is in the
        // registry.
        Map<String, Integer> used = new TreeMap<>();
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(helper.getLevel()))
            for (Ingredient ingredient : cook.ingredients()) {
                // Custom ingredients are left out; only plain ones are read for a tag.
                if (ingredient.isCustom()) continue;
                // The key is present only when the ingredient is a named tag, not a list of items.
                Optional<TagKey<Item>> key = ingredient.getValues().unwrapKey();
                if (key.isPresent() && key.get().location().getNamespace().equals("c"))
                    used.merge(key.get().location().getPath(), 1, Integer::sum);
            }
        List<String> tags = new ArrayList<>();
        // Sorted most used first. The stream sort is stable, so equal counts keep the TreeMap's
        // alphabetical order.
        used.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(entry -> {
            TagKey<Item> key = TagKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("c", entry.getKey()));
            List<String> items = new ArrayList<>();
            BuiltInRegistries.ITEM.getTagOrEmpty(key).forEach(holder -> items.add(
                    BuiltInRegistries.ITEM.getKey(holder.value()).toString()));
            tags.add(entry.getValue() + " c:" + entry.getKey() + " " + items);
        });

        try {
            Files.write(Path.of("sameFoods.txt"), lines);
            Files.write(Path.of("recipeTags.txt"), tags);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    /**
     * Shared by every chef test for as long as the server runs.
     */
    private static final List<String> CHEF_LINES = new ArrayList<>();
    /** How many portions a big order asks for. */
    private static final int BIG_PORTIONS = 64;
    /** The tick at which a big order still running is reported as it stands. */
    private static final int BIG_TICKS = 24000;
    /** The most stacks a larder is given before the order is skipped. */
    private static final int LARDER_STACKS = 24;

    private record Stop(ChefRecipes.Cook cook, Block block) {}

    /**
     * One dish per kind of dish and station block, in a stable order.
     */
    private static List<Stop> stops(ServerLevel level) {
        // Keys are the dish kind plus the block id, so the TreeMap gives the same order on every
        // call. Each generated test calls stops() on its own and picks index n, so the order must
        // not change between calls. putIfAbsent keeps the first dish of each kind and block, in
        // the order the kitchen yields them.
        Map<String, Stop> stops = new TreeMap<>();
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(level)) {
            // Skip dishes with an ingredient that no item matches.
            boolean reachable = cook.ingredients().stream()
                    .allMatch(i -> i.items().map(ItemStack::new).toArray(ItemStack[]::new).length > 0);
            if (!reachable) continue;
            for (Block block : ChefRecipes.stationsOf(cook.type())) {
                stops.putIfAbsent(cook.type() + " " + BuiltInRegistries.BLOCK.getKey(block),
                        new Stop(cook, block));
            }
        }
        return new ArrayList<>(stops.values());
    }

    /**
     * A fixed number of tests, one per stop; a test past the last stop
     * succeeds at once.
     */
    @GameTestGenerator
    public static Collection<TestFunction> chefAtEveryStation() {
        List<TestFunction> tests = new ArrayList<>();
        // Only CHEF_TESTS tests are made, so stops at index 40 and above get no test.
        for (int i = 0; i < CHEF_TESTS; i++) {
            final int n = i;
            // The arguments are the batch, the test name, the structure, the timeout, no setup
            // ticks, and a required test.
            tests.add(new TestFunction(
                    "chef_stations", "chefatstation" + i, "allayfolks_sweep:" + PLATFORM,
                    CHEF_TICKS, 0L, true, helper -> chefAt(helper, n)));
        }
        return tests;
    }

    private static void chefAt(GameTestHelper helper, int n) {
        ServerLevel level = helper.getLevel();
        List<Stop> stops = stops(level);
        // Indexes past the last stop have nothing to test and pass.
        if (n >= stops.size()) {
            helper.succeed();
            return;
        }
        Stop stop = stops.get(n);
        List<ItemStack> larder = new ArrayList<>();
        for (Ingredient ingredient : stop.cook().ingredients())
            larder.add(ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new)[0]
                    .copyWithCount(1));
        // A dish that needs a container gets one in the larder.
        if (!stop.cook().container().isEmpty())
            larder.add(stop.cook().container().copyWithCount(1));
        chefUsing(helper, stop, larder);
    }

    /**
     * Farm &amp; Charm's dough counts for Farmer's Delight's chocolate
     * taiyaki, and a Chef cooks the dish with it in a cooking pot.
     */
    @GameTest(template = PLATFORM, timeoutTicks = CHEF_TICKS)
    public static void doughIsDough(GameTestHelper helper) {
        Identifier id = Identifier.fromNamespaceAndPath("starcatcher_delight",
                "farmers_delight/chocolate_taiyaki");
        ChefRecipes.Cook cook = ChefRecipes.find(helper.getLevel(), ChefRecipes.KITCHEN, id);
        helper.assertTrue(cook != null, "no such recipe");
        ItemStack dough = new ItemStack(BuiltInRegistries.ITEM.getValue(
                Identifier.fromNamespaceAndPath("farm_and_charm", "dough")));
        // assertTrue throws when it fails, so cook is known to be non-null past the check above.
        helper.assertTrue(cook.ingredients().stream().anyMatch(i -> i.test(dough)),
                "Farm & Charm's dough doesn't count for Farmer's Delight's recipe");
        List<ItemStack> larder = new ArrayList<>();
        larder.add(dough);
        // Every ingredient that accepts the dough is covered by the single dough added above. Only
        // the ingredients that reject it get an item of their own.
        cook.ingredients().stream().filter(i -> !i.test(dough)).forEach(i -> larder.add(
                i.items().map(ItemStack::new).toArray(ItemStack[]::new)[0].copyWithCount(1)));
        Block pot = BuiltInRegistries.BLOCK
                .getValue(Identifier.fromNamespaceAndPath("farmersdelight", "cooking_pot"));
        chefUsing(helper, new Stop(cook, pot), larder);
    }

    private static boolean inTag(String tag, String item) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item)))
                .is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", tag)));
    }

    /**
     * Checked at the game rather than the book: foods of one name in
     * different mods share a {@code c:} tag, look-alikes stay out of it,
     * and every recipe ingredient that asks for a tag takes every item in
     * that tag.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void sharedFoodsReachTheRecipes(GameTestHelper helper) {
        helper.assertTrue(inTag("crops/cherry", "vinery:cherry"),
                "the same name in another mod wasn't joined");
        helper.assertTrue(inTag("foods/cooked_bacon", "farm_and_charm:cooked_bacon"),
                "the same name in another mod wasn't joined");
        helper.assertTrue(inTag("crops/coconut", "beachparty:coconut"),
                "the same food, not edible by the game's rules, wasn't joined");

        // None of these belongs in its tag.
        String[][] never = {
                {"crops/tomato", "croptopia:tomato_seed"},
                {"crops/apple", "croptopia:apple_sapling"},
                {"crops/potato", "croptopia:sweetpotato"},
                {"crops/melon", "croptopia:cantaloupe"},
                {"crops/onion", "pamhc2crops:scallionitem"},
                {"crops/pepper", "pamhc2crops:chilipepperitem"},
                {"crops/pumpkin", "minecraft:carved_pumpkin"},
                {"foods/cabbage", "farm_and_charm:lettuce"},
                {"foods/raw_beef", "candlelight:beef_tartare"},
                {"foods/cooked_beef", "brewery:sausage"},
                {"foods/cooked_chicken", "candlelight:chicken_with_vegetables"},
                {"chocolates", "bakery:chocolate_truffle"},
                {"icecream", "pamhc2foodcore:chocolateicecreamitem"},
                {"butters", "pamhc2foodextended:silkentofuitem"},
                {"cheeses", "pamhc2foodextended:silkentofuitem"},
                {"drinks/milk", "croptopia:soy_milk"},
                {"butter", "croptopia:peanut_butter"},
                {"butters", "croptopia:peanut_butter"},
                {"cheese", "croptopia:grilled_cheese"},
                {"cheeses", "croptopia:grilled_cheese"},
                {"melons", "minecraft:melon"},
                {"peppers", "croptopia:pepper"},
                {"crops/cattail", "bloomingnature:cattail"}};
        // Each pair must stay out of its tag.
        for (String[] pair : never)
            helper.assertTrue(!inTag(pair[0], pair[1]),
                    pair[1] + " counts as " + pair[0]);

        int tried = 0;
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(helper.getLevel()))
            for (Ingredient ingredient : cook.ingredients()) {
                if (ingredient.isCustom()) continue;
                Optional<TagKey<Item>> key = ingredient.getValues().unwrapKey();
                if (key.isEmpty()) continue;
                // Every item in the tag must pass the ingredient's own test, not just belong to
                // the tag.
                for (Holder<Item> item : BuiltInRegistries.ITEM.getTagOrEmpty(key.get())) {
                    tried++;
                    helper.assertTrue(ingredient.test(new ItemStack(item)),
                            cook.id() + " doesn't take " + item.getRegisteredName()
                            + " from " + key.get().location());
                }
            }
        // This guards against passing with nearly nothing checked, for instance when the tags come
        // up empty.
        helper.assertTrue(tried > 1000, "hardly anything was tried: " + tried);
        helper.succeed();
    }

    /**
     * The chocolate taiyaki gives two in every recipe that makes it, and
     * vanilla bread still gives one.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 20)
    public static void sameDishGivesTheSameAmount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int found = 0;
        for (RecipeHolder<?> recipe : level.recipeAccess().getRecipes()) {
            ItemStack result = ChefRecipes.resultOf(recipe.value(), level);
            if (!result.is(BuiltInRegistries.ITEM.getValue(
                    Identifier.parse("starcatcher_delight:chocolate_taiyaki"))))
                continue;
            found++;
            helper.assertTrue(result.getCount() == 2, recipe.id() + " gives " + result.getCount());
        }
        // At least two recipes must make the dish, or "the same in every recipe" proves nothing.
        helper.assertTrue(found >= 2, "taiyaki recipes found: " + found);

        RecipeHolder<?> bread = level.recipeAccess()
                .byKey(ResourceKey.create(Registries.RECIPE,
                        Identifier.parse("minecraft:bread"))).orElseThrow();
        helper.assertTrue(ChefRecipes.resultOf(bread.value(), level).getCount() == 1,
                "vanilla bread changed");
        helper.succeed();
    }

    /**
     * The whole run on one stop: order one dish, wait for it, and report
     * how it was made and what was left in the station.
     */
    private static void chefUsing(GameTestHelper helper, Stop stop, List<ItemStack> larder) {
        ServerLevel level = helper.getLevel();
        AbstractModAllay chef = chefBy(helper, stop, larder);
        ChefJob job = chef.getJob(ChefJob.class);
        BlockPos station = AllayGameTests.CHEF_STATION.above();
        String named = String.format("%-34s %-34s %-42s", stop.cook().type(),
                BuiltInRegistries.BLOCK.getKey(stop.block()), stop.cook().id().getPath());
        final boolean[] started = {false};
        // The checks run five ticks in. Until then started stays false, so the tick handler below
        // does nothing but the timeout report.
        helper.runAfterDelay(5, () -> {
            started[0] = job.canCook(level, stop.cook().id(), 1);
            if (!started[0]) {
                report(named + " REFUSED: needs "
                        + larder.stream().map(s -> s.getCount() + " "
                                + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList()
                        + ", kept " + ChefRecipes.plan(stop.cook(), 1,
                                (Container) level.getBlockEntity(
                                        helper.absolutePos(AllayGameTests.CHEF_LARDER)))
                        + ", ingredient options "
                        + stop.cook().ingredients().get(0).items().map(ItemStack::new)
                                .toArray(ItemStack[]::new).length);
                helper.fail("refused " + named);
                return;
            }
            if (job.offers(level).stream()
                    .noneMatch(o -> o.cook().equals(stop.cook().id()))) {
                // canCook and offers are two routes to the book; a dish
                // that passes one and is missing from the other fails too.
                report(named + " NOT LISTED");
                helper.fail("not listed " + named);
                // Cleared so the tick handler never reports a success after this failure.
                started[0] = false;
                return;
            }
            job.setOrder(stop.cook().id(), 1);
        });
        helper.onEachTick(() -> {
            // The dish counts as done only once the order has cleared and at least one result has
            // been made.
            if (started[0] && job.orderCook() == null
                    && AllayGameTests.chefMade(helper, chef, stop.cook().result().getItem()) > 0) {
                started[0] = false;
                List<String> left = ChefMachine.slots(level, helper.absolutePos(station)).stream()
                        .filter(s -> !s.isEmpty() && !s.is(Items.COAL))
                        .map(s -> s.getCount() + " "
                                + BuiltInRegistries.ITEM.getKey(s.getItem()).getPath())
                        .toList();
                report(named + (job.madeInBlock() ? " IN THE BLOCK" : " by hand")
                        + " at " + helper.getTick() + (left.isEmpty() ? "" : " LEFT IN IT " + left));
                helper.succeed();
            } else if (helper.getTick() == CHEF_TICKS - 2) {
                report(named + " STUCK: order " + job.orderCook()
                        + ", made " + AllayGameTests.chefMade(helper, chef, stop.cook().result().getItem())
                        + ", in it " + ChefMachine.slots(level, helper.absolutePos(station)));
            }
        });
    }

    private static final List<String> BIG_LINES = new ArrayList<>();
    /** How many dishes of each kind everyStation tries. */
    private static final int DISHES_PER_TYPE = 2;
    private static final int TRIAL_TICKS = 1600;
    /** Ticks between clicks on each station in everyStation. */
    private static final int CLICK_EVERY = 30;
    /** The room left between stations. */
    private static final int SPACING = 3;

    /**
     * Every stop given a big order, with 70 of each ingredient in the
     * larder; a test past the last stop succeeds at once.
     */
    @GameTestGenerator
    public static Collection<TestFunction> bigOrderAtEveryStation() {
        List<TestFunction> tests = new ArrayList<>();
        for (int i = 0; i < CHEF_TESTS; i++) {
            final int n = i;
            tests.add(new TestFunction(
                    "big_orders", "bigorder" + i, "allayfolks_sweep:" + PLATFORM,
                    BIG_TICKS + 100, 0L, true, helper -> bigOrder(helper, n)));
        }
        return tests;
    }

    private static void bigOrder(GameTestHelper helper, int n) {
        ServerLevel level = helper.getLevel();
        List<Stop> stops = stops(level);
        if (n >= stops.size()) {
            helper.succeed();
            return;
        }
        Stop stop = stops.get(n);
        String named = String.format("%-34s %-42s",
                BuiltInRegistries.BLOCK.getKey(stop.block()), stop.cook().id());
        // 70 of the first item each ingredient takes, and of the container.
        Map<Item, Integer> wanted = new LinkedHashMap<>();
        // Ingredients whose first item is the same share one entry, so two flour ingredients ask
        // for 140 flour, not 70.
        for (Ingredient ingredient : stop.cook().ingredients())
            wanted.merge(ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new)[0]
                    .getItem(), 70, Integer::sum);
        if (!stop.cook().container().isEmpty())
            wanted.merge(stop.cook().container().getItem(), 70, Integer::sum);
        List<ItemStack> larder = new ArrayList<>();
        wanted.forEach((item, count) -> {
            // The count is split into full stacks plus the rest. For example, 140 at a stack size
            // of 64 gives 64, 64 and 12, and 70 at a stack size of 16 gives 16, 16, 16, 16 and 6,
            // which is five stacks.
            int stack = new ItemStack(item).getMaxStackSize();
            for (int left = count; left > 0; left -= stack)
                larder.add(new ItemStack(item, Math.min(left, stack)));
        });
        // This check runs before the 64 coal here and the coal and knife added in chefBy. The
        // larder can therefore hold up to 24 + 3 = 27 stacks.
        if (larder.size() > LARDER_STACKS) {
            bigReport(named + " SKIPPED: " + larder.size() + " stacks of ingredients");
            helper.succeed();
            return;
        }
        larder.add(new ItemStack(Items.COAL, 64));
        AbstractModAllay chef = chefBy(helper, stop, larder);
        ChefJob job = chef.getJob(ChefJob.class);
        Set<Identifier> seen = new LinkedHashSet<>();
        boolean[] started = {false};
        helper.runAfterDelay(5, () -> {
            // This is the max the book offers for this dish, or 0 when the dish isn't offered at
            // all.
            int most = job.offers(level).stream()
                    .filter(o -> o.cook().equals(stop.cook().id()))
                    .mapToInt(o -> o.max()).findFirst().orElse(0);
            // A refusal is written to the report and the test still succeeds. Only an order the
            // book offers for at least 64 portions, and that canCook accepts, is started.
            if (most < BIG_PORTIONS || !job.canCook(level, stop.cook().id(), BIG_PORTIONS)) {
                bigReport(named + " REFUSED: the book offers " + most);
                helper.succeed();
                return;
            }
            job.setOrder(stop.cook().id(), BIG_PORTIONS);
            started[0] = true;
        });
        helper.onEachTick(() -> {
            if (!started[0]) return;
            // Every order id seen while running is collected. More than one means the order
            // changed partway through.
            if (job.orderCook() != null) seen.add(job.orderCook());
            // Keep waiting while an order is running, until BIG_TICKS. The test timeout is 100
            // ticks later, which leaves room to write the report.
            if (job.orderCook() != null && helper.getTick() < BIG_TICKS) return;
            started[0] = false;
            int made = AllayGameTests.chefMade(helper, chef, stop.cook().result().getItem());
            // Anything else left in the larder besides the dish, coal, the
            // ingredients and the knife.
            List<String> others = new ArrayList<>();
            Container chest = (Container)
                    level.getBlockEntity(helper.absolutePos(AllayGameTests.CHEF_LARDER));
            for (int j = 0; j < chest.getContainerSize(); j++) {
                ItemStack kept = chest.getItem(j);
                if (kept.isEmpty() || kept.is(stop.cook().result().getItem()) || kept.is(Items.COAL)
                        || wanted.containsKey(kept.getItem())
                        || kept.is(BuiltInRegistries.ITEM
                                .getValue(Identifier.fromNamespaceAndPath("farmersdelight", "iron_knife"))))
                    continue;
                others.add(kept.getCount() + " "
                        + BuiltInRegistries.ITEM.getKey(kept.getItem()));
            }
            bigReport(named + " made " + made + " of "
                    + (BIG_PORTIONS * stop.cook().result().getCount())
                    + " at " + helper.getTick()
                    + (job.orderCook() != null ? " NOT DONE" : "")
                    + (job.lastEnd().isEmpty() ? "" : " ENDED " + job.lastEnd())
                    + (seen.size() > 1 ? " ORDER CHANGED " + seen : "")
                    + (others.isEmpty() ? "" : " ALSO IN THE CHEST " + others));
            helper.succeed();
        });
    }

    /**
     * Synchronized because every big-order test adds to one static list. The whole file is
     * rewritten, sorted, on each call, so it is complete whatever order the tests finish in.
     */
    private static synchronized void bigReport(String line) {
        BIG_LINES.add(line);
        List<String> sorted = new ArrayList<>(BIG_LINES);
        Collections.sort(sorted);
        try {
            Files.write(Path.of("bigorders.txt"), sorted);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A station broken while it is cooking makes no dish, even when it is
     * put back two ticks later.
     */
    @GameTest(template = PLATFORM, timeoutTicks = CHEF_TICKS)
    public static void stationBrokenMidCookMakesNoDish(GameTestHelper helper) {
        noDishOutOfNothing(helper, true);
    }

    /** A station emptied while it is cooking makes no dish. */
    @GameTest(template = PLATFORM, timeoutTicks = CHEF_TICKS)
    public static void stationEmptiedMidCookMakesNoDish(GameTestHelper helper) {
        noDishOutOfNothing(helper, false);
    }

    private static void noDishOutOfNothing(GameTestHelper helper, boolean destroyed) {
        ServerLevel level = helper.getLevel();
        Block pot = BuiltInRegistries.BLOCK
                .getValue(Identifier.fromNamespaceAndPath("farmersdelight", "cooking_pot"));
        // This throws when no stop uses the cooking pot.
        Stop stop = stops(level).stream().filter(s -> s.block() == pot).findFirst().orElseThrow();
        List<ItemStack> larder = new ArrayList<>();
        for (Ingredient ingredient : stop.cook().ingredients())
            larder.add(ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new)[0]
                    .copyWithCount(1));
        if (!stop.cook().container().isEmpty())
            larder.add(stop.cook().container().copyWithCount(1));
        AbstractModAllay chef = chefBy(helper, stop, larder);
        ChefJob job = chef.getJob(ChefJob.class);
        BlockPos station = helper.absolutePos(AllayGameTests.CHEF_STATION.above());
        helper.runAfterDelay(5, () -> job.setOrder(stop.cook().id(), 1));
        final int[] loaded = {-1};
        helper.onEachTick(() -> {
            long tick = helper.getTick();
            // The first tick a non-coal item shows up in the station counts as loaded. That is the
            // moment to break it or take the items back.
            if (loaded[0] < 0 && ChefMachine.slots(level, station).stream()
                    .anyMatch(s -> !s.isEmpty() && !s.is(Items.COAL))) {
                loaded[0] = (int) tick;
                // With drops on, the loaded items fall out as items rather than staying in the
                // station.
                if (destroyed) level.destroyBlock(station, true);
                else ChefMachine.takeBack(level, station);
            } else if (destroyed && loaded[0] >= 0 && tick == loaded[0] + 2) {
                // Put the station back.
                level.setBlockAndUpdate(station, pot.defaultBlockState());
            } else if (loaded[0] >= 0 && tick == loaded[0] + 500 + stop.cook().time()) {
                int made = AllayGameTests.chefMade(helper, chef, stop.cook().result().getItem());
                helper.assertTrue(made == 0, "a dish out of nothing: " + made);
                helper.succeed();
            }
        });
    }

    /**
     * A Chef by day with its larder filled, at the stop's block standing
     * on a campfire. Coal and an iron knife are added to the larder.
     */
    private static AbstractModAllay chefBy(GameTestHelper helper, Stop stop, List<ItemStack> larder) {
        ServerLevel level = helper.getLevel();
        AllayGameTests.setDay(helper);
        ServerPlayer player = FakePlayerFactory.getMinecraft(level);
        AbstractModAllay chef = AllayGameTests.chefWithLarder(helper, player);

        // Empty what the block under the station holds before it becomes
        // a campfire.
        ((Container) level.getBlockEntity(
                helper.absolutePos(AllayGameTests.CHEF_STATION))).clearContent();
        helper.setBlock(AllayGameTests.CHEF_STATION, Blocks.CAMPFIRE);
        BlockPos station = AllayGameTests.CHEF_STATION.above();
        helper.setBlock(station, stop.block());

        // These are appended to the caller's own list, so the caller's larder grows by two stacks.
        // chefAt's REFUSED line therefore lists the coal and the knife too, and bigOrder's larder
        // ends up holding 64 and 8 coal.
        larder.add(new ItemStack(Items.COAL, 8));
        larder.add(new ItemStack(BuiltInRegistries.ITEM
                .getValue(Identifier.fromNamespaceAndPath("farmersdelight", "iron_knife"))));
        AllayGameTests.fill(helper, helper.absolutePos(AllayGameTests.CHEF_LARDER),
                larder.toArray(new ItemStack[0]));
        return chef;
    }

    /**
     * Synchronized because every chef test adds to one static list. The whole file is rewritten,
     * sorted, on each line, so test order doesn't change it.
     */
    private static synchronized void report(String line) {
        CHEF_LINES.add(line);
        List<String> sorted = new ArrayList<>(CHEF_LINES);
        Collections.sort(sorted);
        try {
            Files.write(Path.of("chefs.txt"), sorted);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One station under test in the everyStation grid. */
    private static final class Trial {
        ChefRecipes.Cook cook;
        Block block;
        boolean heated;
        BlockPos pos;
        /**
         * The items not yet taken by the station, one of each ingredient and the container.
         */
        final List<ItemStack> hand = new ArrayList<>();
        ChefMachine.Way way = ChefMachine.Way.NONE;
        int need;
        int clicks;
        /**
         * -1 means no dish has been seen yet.
         */
        int doneAt = -1;

        String line() {
            // Each hand stack holds one item, so need minus left is how many items the station
            // took. For example, need 4 with 1 left gives 3/4.
            int left = hand.stream().mapToInt(ItemStack::getCount).sum();
            return String.format("%-44s %-40s %-5s %-9s in %d/%d clicks %-3d %s",
                    block == null ? "" : BuiltInRegistries.BLOCK.getKey(block),
                    cook.id().getPath(), heated ? "fire" : "-", way,
                    need - left, need, clicks,
                    doneAt >= 0 ? "COOKED at " + doneAt : "no dish");
        }
    }

    /**
     * Every station with up to two dishes of each modded kind, cold and
     * heated, loaded with the dish's ingredients and clicked directly,
     * with no Chef; which ones cooked is written to a report.
     */
    @GameTest(template = PLATFORM, timeoutTicks = TRIAL_TICKS + 100)
    public static void everyStation(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Map<Identifier, List<ChefRecipes.Cook>> byType = new TreeMap<>();
        for (ChefRecipes.Cook cook : ChefRecipes.kitchen(level)) {
            // Vanilla kinds of dish are left out.
            if (cook.type().getNamespace().equals("minecraft")) continue;
            // Skip dishes with an ingredient that no item matches.
            boolean reachable = cook.ingredients().stream()
                    .allMatch(i -> i.items().map(ItemStack::new).toArray(ItemStack[]::new).length > 0);
            if (!reachable) continue;
            byType.computeIfAbsent(cook.type(), t -> new ArrayList<>()).add(cook);
        }
        List<Trial> trials = new ArrayList<>();
        for (List<ChefRecipes.Cook> recipes : byType.values()) {
            for (ChefRecipes.Cook cook : recipes.subList(0, Math.min(DISHES_PER_TYPE, recipes.size())))
                for (Block block : ChefRecipes.stationsOf(cook.type()))
                    // Each station both without and with a campfire below.
                    for (boolean heated : new boolean[] {false, true}) {
                        Trial trial = new Trial();
                        trial.cook = cook;
                        trial.block = block;
                        trial.heated = heated;
                        trials.add(trial);
                    }
        }
        // Trials are laid out on a square-ish grid. For example, 10 trials gives 4 across and
        // three rows, at x and z = 2 + 3 × index.
        int across = (int) Math.ceil(Math.sqrt(trials.size()));
        for (int i = 0; i < trials.size(); i++) {
            Trial trial = trials.get(i);
            trial.pos = helper.absolutePos(new BlockPos(
                    2 + (i % across) * SPACING, 3, 2 + (i / across) * SPACING));
            if (trial.heated)
                level.setBlockAndUpdate(trial.pos.below(), Blocks.CAMPFIRE.defaultBlockState());
            level.setBlockAndUpdate(trial.pos, trial.block.defaultBlockState());
            for (Ingredient ingredient : trial.cook.ingredients())
                trial.hand.add(ingredient.items().map(ItemStack::new)
                        .toArray(ItemStack[]::new)[0].copyWithCount(1));
            if (!trial.cook.container().isEmpty())
                trial.hand.add(trial.cook.container().copyWithCount(1));
            trial.need = trial.hand.size();
            trial.way = ChefMachine.load(level, trial.pos, trial.hand);
        }

        // This is a separate counter from helper.getTick(). The first tick handled is 1, so
        // CLICK_EVERY first fires at tick 30.
        final int[] tick = {0};
        helper.onEachTick(() -> {
            tick[0]++;
            for (Trial trial : trials) {
                if (trial.doneAt >= 0) continue;
                // Readiness is checked before any click, and only the first tick it is seen is
                // kept.
                if (ChefMachine.ready(level, trial.pos, trial.cook.result().getItem()) > 0) {
                    trial.doneAt = tick[0];
                    continue;
                }
                if (tick[0] % CLICK_EVERY != 0) continue;
                // Offer every ingredient still in hand, then click with an
                // empty hand and count the clicks that did something.
                for (ItemStack left : trial.hand)
                    ChefMachine.click(level, trial.pos, left);
                // Stacks emptied by a click are dropped, so the hand holds only what is still to
                // be loaded.
                trial.hand.removeIf(ItemStack::isEmpty);
                // Only empty-hand clicks that report doing something are counted.
                if (ChefMachine.click(level, trial.pos, ItemStack.EMPTY)) trial.clicks++;
            }
            // The report is written at TRIAL_TICKS, 100 ticks before the timeout.
            if (tick[0] >= TRIAL_TICKS) {
                List<String> lines = new ArrayList<>();
                trials.stream().map(Trial::line).sorted().forEach(lines::add);
                try {
                    Files.write(Path.of("trials.txt"), lines);
                } catch (IOException e) {
                    helper.fail("couldn't write the report: " + e);
                }
                helper.succeed();
            }
        });
    }

    /**
     * The block is placed at pos only long enough to read it, then set back to air. That lets
     * survey reuse one spot for every block.
     */
    private static String offers(ServerLevel level, BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        BlockEntity be = level.getBlockEntity(pos);
        StringBuilder text = new StringBuilder(be == null ? "no block entity"
                : be.getClass().getSimpleName());
        if (be instanceof MenuProvider) text.append(" MENU");
        if (be instanceof Container container)
            text.append(" container=").append(container.getContainerSize());
        // A null side asks for the block's item handler without naming a face.
        ResourceHandler<ItemResource> any = level.getCapability(Capabilities.Item.BLOCK, pos, null);
        if (any != null) text.append(" items=").append(any.size());
        // Only these three faces are asked about.
        for (Direction side : new Direction[] {Direction.UP, Direction.DOWN, Direction.NORTH}) {
            ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, side);
            if (handler != null) text.append(' ').append(side.getName()).append('=').append(handler.size());
        }
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        return text.toString();
    }
}
