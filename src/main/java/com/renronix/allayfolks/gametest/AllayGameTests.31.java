package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.ChefOrders;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the chef job: ordering dishes through its book and checking what it cooks.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    private static final ResourceLocation COOKED_BEEF_RECIPE = ResourceLocation.withDefaultNamespace("cooked_beef");

    /** Positions of the larder chest and the stations, relative to the test structure. */
    static final BlockPos CHEF_LARDER = new BlockPos(3, 1, 2);
    /**
     * The first station sits here and pairs with the first entry of the stations array.
     */
    static final BlockPos CHEF_STATION = new BlockPos(11, 1, 2);
    /**
     * A second station, when a dish needs one, is expected here.
     */
    private static final BlockPos CHEF_STATION_2 = new BlockPos(11, 1, 5);

    /** Click the dish in the book, watch it cooked, then check the page no longer offers it. */
    private static void chefMakes(GameTestHelper helper, String recipe, Item dish, int portions, Block[] stations, ItemStack... larder) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // The item of each larder stack is collected up front so the final check can confirm every
        // one of them was taken out of the chest.
        List<Item> usedUp = Arrays.stream(larder).map(ItemStack::m_41720_).toList();
        AbstractModAllay allay = chefWith(helper, player, stations, larder);
        ChefJob job = allay.getJob(ChefJob.class);
        // Only two positions are listed, and stations[i] is matched to places[i]. A dish needing a
        // third station would index past this array.
        BlockPos[] places = {helper.m_177449_(CHEF_STATION), helper.m_177449_(CHEF_STATION_2)};
        // These are one-element or fixed arrays because the lambdas below can only capture
        // effectively final locals, yet they must record results across ticks.
        boolean[] visited = new boolean[stations.length];
        boolean[] ordered = new boolean[1];
        helper.m_177423_(() -> {
            // The |= makes a visit stick: once the chef has been near a station, leaving it later
            // does not clear the flag.
            for (int i = 0; i < visited.length; i++) visited[i] |= chefNear(allay, places[i]);
        });
        helper.m_177306_(5L, () -> {
            ChefOrders.Status offered = ChefOrders.status(player, allay.m_19879_());
            helper.m_246336_(offered.dishes().contains(dish), dish + " isn't on its list: " + offered.dishes());
            helper.m_246336_(offered.recipes().contains(recipe(recipe)),
                    recipe + " isn't the recipe it lists: " + offered.recipes());
            // Each ask is for one portion, so this checks that repeated asks add up to `portions`
            // instead of replacing each other.
            for (int i = 0; i < portions; i++) ChefOrders.ask(player, allay.m_19879_(), recipe(recipe), 1);
            helper.m_246336_(job.orderCook() != null && job.orderLeft() == portions,
                    "the order isn't what was clicked: " + job.orderCook() + " x" + job.orderLeft());
            ordered[0] = true;
        });
        helper.m_177361_(() -> {
            helper.m_246336_(ordered[0] && job.orderCook() == null, "the order isn't over yet, " + job.orderLeft()
                    + " left, at " + allay.m_20183_());
            helper.m_246336_(chefMade(helper, allay, dish) == portions,
                    "it made " + chefMade(helper, allay, dish) + " " + dish + ", not " + portions);
            for (int i = 0; i < visited.length; i++) {
                helper.m_246336_(visited[i], "it never went to " + stations[i]);
            }
            for (Item used : usedUp) {
                helper.m_277053_(chestHas(helper, helper.m_177449_(CHEF_LARDER), used), used + " is still in the larder");
            }
            // This runs after the larder check so that a dish or ingredient dropped on the ground
            // cannot count as used up.
            helper.m_246336_(nothingDropped(helper), "something was dropped: " + droppedItems(helper));
            // With the larder used up, the recipe is no longer offered.
            ChefOrders.Status after = ChefOrders.status(player, allay.m_19879_());
            // Both conditions are needed: no order may remain, and the recipe must drop off the
            // offer list once its ingredients are gone.
            helper.m_246336_(after.orders().isEmpty() && !after.recipes().contains(recipe(recipe)),
                    "it still lists " + recipe + " with nothing left to make it");
        });
    }

    /**
     * The varargs just make the array, so a test can list its stations inline.
     */
    private static Block[] stations(Block... blocks) {
        return blocks;
    }

    @GameTest(template = "platform", timeoutTicks = 1800)
    public static void chefBakesAPotatoInAFurnace(GameTestHelper helper) {
        chefMakes(helper, "baked_potato", Items.f_42674_, 1, stations(Blocks.f_50094_),
                new ItemStack(Items.f_42620_));
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefBakesAPotatoInASmoker(GameTestHelper helper) {
        chefMakes(helper, "baked_potato_from_smoking", Items.f_42674_, 1, stations(Blocks.f_50619_),
                new ItemStack(Items.f_42620_));
    }

    @GameTest(template = "platform", timeoutTicks = 1500)
    public static void chefBakesAPotatoOnACampfire(GameTestHelper helper) {
        chefMakes(helper, "baked_potato_from_campfire_cooking", Items.f_42674_, 1,
                stations(Blocks.f_50683_), new ItemStack(Items.f_42620_));
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefMakesBreadAtACraftingTable(GameTestHelper helper) {
        chefMakes(helper, "bread", Items.f_42406_, 1, stations(Blocks.f_50091_),
                new ItemStack(Items.f_42405_, 3));
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void chefMakesEveryPortionOrdered(GameTestHelper helper) {
        chefMakes(helper, "cooked_beef", Items.f_42580_, 3, stations(Blocks.f_50094_),
                new ItemStack(Items.f_42579_, 3));
    }

    @GameTest(template = "platform", timeoutTicks = 2000)
    public static void chefUsesTwoStationsForOneDish(GameTestHelper helper) {
        chefMakes(helper, "rabbit_stew_from_brown_mushroom", Items.f_42699_, 1,
                stations(Blocks.f_50094_, Blocks.f_50091_), new ItemStack(Items.f_42697_),
                new ItemStack(Items.f_42620_), new ItemStack(Items.f_42619_), new ItemStack(Items.f_41952_),
                new ItemStack(Items.f_42399_));
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefCooksFromItsOwnInventory(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_));
        // Nothing goes in the larder. The one potato in slot 0 of the backpack is the only source,
        // so it must be used from there.
        allay.getBackpack().m_6836_(0, new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1));
        helper.m_177361_(() -> {
            helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 1, "no baked potato yet");
            helper.m_246336_(allay.getBackpack().m_18947_(Items.f_42620_) == 0, "the potato wasn't used");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefCooksWithNoWorkChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // This uses pet instead of chefWith, so no work chest is set up. The job item is handed
        // over directly and the larder and station are placed by hand below.
        AbstractModAllay allay = pet(helper, player, true);
        // The job item is enabled before it is put in the chef's hand.
        ChefJob.enableForTests(Items.f_271356_);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_271356_));
        // keep it to the test area
        allay.getJob(ChefJob.class).keepToForTests(new AABB(helper.m_177449_(BlockPos.f_121853_),
                helper.m_177449_(new BlockPos(17, 0, 17))));
        // The larder and station go at the usual positions, inside the 17-block box the chef is
        // kept to.
        helper.m_177245_(CHEF_LARDER, Blocks.f_50087_);
        helper.m_177245_(CHEF_STATION, Blocks.f_50094_);
        fuelUp(helper, CHEF_STATION);
        fill(helper, helper.m_177449_(CHEF_LARDER), new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1));
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42674_),
                "no baked potato, order " + allay.getJob(ChefJob.class).orderCook()));
    }

    @GameTest(template = "platform", batch = "chef_night", timeoutTicks = 900)
    public static void chefCooksItsOrderAtNight(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> {
            // The clock is moved only after chefWith has run in daytime, so setup is identical to
            // the day tests and only the cooking happens at night.
            helper.m_177100_().m_8615_(18000L);
            ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1);
        });
        helper.m_177361_(() -> helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 1,
                "no baked potato at night (removed " + allay.m_213877_() + ")"));
    }

    @GameTest(template = "platform", batch = "chef_rain", timeoutTicks = 900)
    public static void chefCooksItsOrderInTheRain(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> {
            // Weather and time are world-wide, so this test and the night test each run in their
            // own batch, away from tests sharing the world.
            helper.m_177100_().m_8606_(0, 6000, true, false);
            helper.m_177100_().m_46734_(1.0F);
            ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 1, "no baked potato in the rain");
            // The weather is reset only after the check above passes. If that check fails, these
            // lines never run.
            helper.m_177100_().m_8606_(20000000, 0, false, false);
            helper.m_177100_().m_46734_(0.0F);
        });
    }

    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void chefTakesMorePortionsWhileCooking(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42579_, 2));
        ChefJob job = allay.getJob(ChefJob.class);
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1));
        boolean[] added = new boolean[1];
        helper.m_177423_(() -> {
            if (!added[0] && chefNear(allay, helper.m_177449_(CHEF_STATION))) {
                added[0] = true;
                ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
                // The first portion is still pending when the chef reaches the station, so a
                // second ask taken mid-cook must raise the count to 2. The larder holds exactly 2
                // for this.
                helper.m_246336_(job.orderLeft() == 2, "+ was refused while cooking: " + job.orderLeft());
            }
        });
        helper.m_177361_(() -> helper.m_246336_(added[0] && job.orderCook() == null
                && chefMade(helper, allay, Items.f_42580_) == 2,
                "made " + chefMade(helper, allay, Items.f_42580_)));
    }

    @GameTest(template = "platform", timeoutTicks = 1500)
    public static void chefLosesNothingWhenItsStationBreaks(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42579_));
        ChefJob job = allay.getJob(ChefJob.class);
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1));
        boolean[] broken = new boolean[1];
        helper.m_177423_(() -> {
            if (!broken[0] && chefNear(allay, helper.m_177449_(CHEF_STATION))) {
                broken[0] = true;
                // The station is removed only once, the first time the chef comes near, so the
                // order is cut mid-task rather than before it starts.
                helper.m_177245_(CHEF_STATION, Blocks.f_50016_);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(broken[0] && job.orderCook() == null, "the order goes on with no station");
            helper.m_246336_(chefMade(helper, allay, Items.f_42580_) == 0, "it cooked with no station");
            // Any one of these places passes. The beef only has to end up in the chef's inventory,
            // back in the larder, or on the ground.
            helper.m_246336_(inventoryHas(allay, Items.f_42579_)
                            || chestHas(helper, helper.m_177449_(CHEF_LARDER), Items.f_42579_)
                            || !nothingDropped(helper), "the beef vanished");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 12000)
    public static void chefSticksToABigOrder(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // One loaf used 3 of this item in the bread test, so these 208 would allow 69 loaves. The
        // 64 checked below therefore comes from the book's own cap, not from what the larder
        // holds.
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50091_),
                new ItemStack(Items.f_42405_, 64), new ItemStack(Items.f_42405_, 64),
                new ItemStack(Items.f_42405_, 64), new ItemStack(Items.f_42405_, 16));
        ChefJob job = allay.getJob(ChefJob.class);
        ResourceLocation bread = recipe("bread");
        helper.m_177306_(5L, () -> {
            helper.m_246336_(ChefOrders.status(player, allay.m_19879_()).most(bread) == 64,
                    "the book's limit moved");
            ChefOrders.cook(player, allay.m_19879_(), List.of(new ChefOrders.Order(bread, 64)));
            helper.m_246336_(bread.equals(job.orderCook()), "the order wasn't taken: " + job.orderCook());
        });
        // once the order is taken, it must stay bread until it is done
        helper.m_177423_(() -> {
            // The guard above 6 keeps this watch off until after the order placed at 5, so an
            // order that is still null or only just being set is not read as a change of dish.
            if (helper.m_177436_() > 6L && job.orderCook() != null && !bread.equals(job.orderCook())) {
                helper.m_177284_("the order turned into " + job.orderCook());
            }
        });
        // Requiring more than 6 here stops the test passing early, before the order at 5 has even
        // been placed.
        helper.m_177361_(() -> helper.m_246336_(job.orderCook() == null && helper.m_177436_() > 6L
                        && chefMade(helper, allay, Items.f_42406_) == 64,
                "made " + chefMade(helper, allay, Items.f_42406_)));
    }

    @GameTest(template = "platform", timeoutTicks = 3600)
    public static void chefCooksEverythingSelected(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_, Blocks.f_50091_),
                new ItemStack(Items.f_42620_, 2), new ItemStack(Items.f_42405_, 3));
        ChefJob job = allay.getJob(ChefJob.class);
        helper.m_177306_(5L, () -> {
            ChefOrders.Status status = ChefOrders.status(player, allay.m_19879_());
            // the book says how many it can make
            helper.m_246336_(status.most(recipe("baked_potato")) == 2,
                    "the book isn't told how many it can make: " + status.most(recipe("baked_potato")));
            ChefOrders.cook(player, allay.m_19879_(), List.of(
                    new ChefOrders.Order(recipe("baked_potato"), 2),
                    new ChefOrders.Order(recipe("bread"), 1)));
            List<ChefOrders.Order> orders = ChefOrders.status(player, allay.m_19879_()).orders();
            // The list must keep the order and amounts of the selection: first 2 of one dish, then
            // 1 of the other.
            helper.m_246336_(orders.size() == 2 && orders.get(0).left() == 2 && orders.get(1).left() == 1,
                    "the selection isn't its orders: " + orders);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(job.orders().isEmpty(), "orders left: " + job.orders());
            helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 2
                            && chefMade(helper, allay, Items.f_42406_) == 1,
                    "made " + chefMade(helper, allay, Items.f_42674_) + " potatoes, "
                            + chefMade(helper, allay, Items.f_42406_) + " bread");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void chefOffersEveryRecipeOfADish(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_, Blocks.f_50619_),
                new ItemStack(Items.f_42620_), new ItemStack(Items.f_42413_, 4));
        helper.m_177306_(5L, () -> {
            ChefOrders.Status status = ChefOrders.status(player, allay.m_19879_());
            helper.m_246336_(status.recipes().contains(recipe("baked_potato"))
                            && status.recipes().contains(recipe("baked_potato_from_smoking")),
                    "both recipes aren't offered: " + status.recipes());
            // These book-only tests succeed right after their checks at 5, well inside their
            // 40-tick timeout.
            helper.m_177412_();
        });
    }

    // Recipes it can't make must come with a reason.
    @GameTest(template = "platform", timeoutTicks = 40)
    public static void chefSaysWhyItCantMakeARecipe(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_, Blocks.f_50619_),
                new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> {
            ChefOrders.Status status = ChefOrders.status(player, allay.m_19879_());
            helper.m_246336_(status.recipes().contains(recipe("baked_potato")),
                    "the furnace's recipe isn't offered: " + status.recipes());
            helper.m_246336_(status.why().get(recipe("baked_potato_from_smoking")) != null
                            && status.why().get(recipe("baked_potato_from_smoking")).getString().contains("fuel"),
                    "no fuel for the smoker isn't explained: " + status.why());
            // no campfire at all
            helper.m_246336_(status.why().get(recipe("baked_potato_from_campfire_cooking")) != null,
                    "no campfire isn't explained: " + status.why());
            // A recipe that can be made must have no entry at all in the reasons map, not even an
            // empty one.
            helper.m_277053_(status.why().containsKey(recipe("baked_potato")),
                    "a recipe it can make is explained away");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void chefKeepsItsSelectionUntilStopped(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_, Blocks.f_50091_),
                new ItemStack(Items.f_42620_, 2), new ItemStack(Items.f_42405_, 3));
        ChefJob job = allay.getJob(ChefJob.class);
        helper.m_177306_(5L, () -> {
            ChefOrders.cook(player, allay.m_19879_(), List.of(
                    new ChefOrders.Order(recipe("baked_potato"), 1),
                    new ChefOrders.Order(recipe("bread"), 1)));
            // reload it unchanged
            edit(allay, tag -> {
            });
            helper.m_246336_(job.orders().size() == 2, "the reload lost its orders: " + job.orders());
            // Stopping must clear the whole selection, not just the dish in progress.
            ChefOrders.stop(player, allay.m_19879_());
            helper.m_246336_(job.orders().isEmpty(), "Stop left orders: " + job.orders());
            helper.m_177412_();
        });
    }

    /** The container of the station at CHEF_STATION. */
    private static Container stationSlots(GameTestHelper helper) {
        return (Container) helper.m_177100_().m_7702_(helper.m_177449_(CHEF_STATION));
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefUsesTheFurnaceSlots(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42620_));
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1));
        boolean[] inSlot = new boolean[1];
        boolean[] lit = new boolean[1];
        helper.m_177423_(() -> {
            // Slot 0 is the furnace input, slot 1 its fuel and slot 2 its output. The same indices
            // are used below and in the fuel tests.
            inSlot[0] |= stationSlots(helper).m_8020_(0).m_150930_(Items.f_42620_);
            lit[0] |= helper.m_177100_().m_8055_(helper.m_177449_(CHEF_STATION))
                    .m_61143_(AbstractFurnaceBlock.f_48684_);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 1, "no baked potato yet");
            helper.m_246336_(inSlot[0], "the potato never went in the furnace");
            helper.m_246336_(lit[0], "the furnace never lit");
            helper.m_246336_(stationSlots(helper).m_8020_(2).m_41619_(), "the dish was left in the output");
            // This check only shows fuel was burnt if the fuel slot started with at least 8.
            helper.m_246336_(stationSlots(helper).m_8020_(1).m_41613_() < 8, "it burnt no fuel");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefBringsFuelFromAChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        // the furnace's fuel slot is emptied; coal waits in the larder
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42620_),
                new ItemStack(Items.f_42413_, 5));
        // The fuel slot is emptied after chefWith, so the only fuel left is the 5 placed in the
        // larder.
        stationSlots(helper).m_6836_(1, ItemStack.f_41583_);
        helper.m_177306_(5L, () -> ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1));
        helper.m_177361_(() -> {
            helper.m_246336_(chefMade(helper, allay, Items.f_42674_) == 1, "no baked potato yet");
            helper.m_246336_(((Container) helper.m_177100_().m_7702_(helper.m_177449_(CHEF_LARDER)))
                    .m_18947_(Items.f_42413_) == 4, "it didn't take one coal");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 40)
    public static void chefNeedsFuelForAFurnace(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = chefWith(helper, player, stations(Blocks.f_50094_), new ItemStack(Items.f_42620_));
        ChefJob job = allay.getJob(ChefJob.class);
        // no fuel in the furnace and none in the larder
        stationSlots(helper).m_6836_(1, ItemStack.f_41583_);
        helper.m_177306_(5L, () -> {
            // With no fuel anywhere, the job must offer nothing, and the ask that follows must be
            // refused rather than queued.
            helper.m_246336_(job.offers(helper.m_177100_()).isEmpty(), "it lists dishes with no fuel");
            ChefOrders.ask(player, allay.m_19879_(), recipe("baked_potato"), 1);
            helper.m_246336_(job.orderCook() == null, "it took an order with no fuel");
            helper.m_177412_();
        });
    }
}
