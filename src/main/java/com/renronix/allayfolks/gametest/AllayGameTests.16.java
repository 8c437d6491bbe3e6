package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.colony.AllayFriends;
import com.renronix.allayfolks.dev.NoCostumes;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.allayfolks.entity.job.ChefRecipes;
import com.renronix.allayfolks.menu.AllayMenu;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * With the prefix off, "platform" names the structure template directly, and every test here
 * shares it.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // FRIENDS
    // ------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void friendsClicksWorkAsItsOwners(GameTestHelper helper) {
        var owner = player(helper);
        var friend = player(helper);
        var stranger = player(helper);
        var allay = pet(helper, owner, true);
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42406_, 3));

        AllayFriends.get(helper.m_177100_().m_7654_()).add(owner.m_20148_(), friend.m_20148_(), "Friend");

        // a stranger doesn't get its screen
        click(stranger, allay, true);
        helper.m_277053_(stranger.f_36096_ instanceof AllayMenu, "its screen opened for a stranger");

        // a friend gets the screen; opening it may fail on sending, so the failure's message
        // also counts as opened
        var opened = false;
        try {
            click(friend, allay, true);
        } catch (RuntimeException indeterminateByDesign) {
            // String.valueOf turns a missing message into "null", which doesn't contain
            // "open_screen". The friend then counts as served only through the open-container
            // check below.
            opened = String.valueOf(indeterminateByDesign.getMessage()).contains("open_screen");
        }
        // let go of the key before the next click
        com.renronix.allayfolks.event.AllayInteractKey.setHeld(friend, false);
        // The |= keeps a success from the exception path; either way of opening is enough.
        opened |= friend.f_36096_ instanceof AllayMenu;
        helper.m_246336_(opened, "its screen didn't open for a friend");

        // ...and can take from the backpack
        var view = new AllayMenu(0, friend.m_150109_(), allay);
        view.m_150399_(/* first backpack slot */ 2, 0, net.minecraft.world.inventory.ClickType.PICKUP, friend);
        helper.m_246336_(view.m_142621_().m_150930_(Items.f_42406_), "a friend can't take from its backpack");
        view.m_142503_(ItemStack.f_41583_);

        // feeding: a stranger's offer is refused, a friend's is taken
        var favourite = ForgeRegistries.ITEMS.getValues().stream().map(ItemStack::new)
                .filter(allay::isFavoriteFood).findFirst().orElseThrow();

        hold(stranger, favourite.m_41777_());
        click(stranger, allay, false);
        // new ItemStack(item) holds one item, so a refused offer leaves exactly 1 in the
        // stranger's hand.
        helper.m_246336_(stranger.m_21205_().m_41613_() == 1, "a stranger fed it");

        hold(friend, favourite.m_41777_());
        click(friend, allay, false);
        helper.m_246336_(friend.m_21205_().m_41619_(), "a friend can't feed it");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void friendNobodyGoesByIsNotAdded(GameTestHelper helper) {
        var owner = player(helper);
        AllayFriends.addByName(owner, "NoSuchPlayer");
        // no player goes by this name, so no friend is added
        helper.m_246336_(AllayFriends.get(helper.m_177100_().m_7654_())
                .listFor(helper.m_177100_().m_7654_(), owner.m_20148_()).isEmpty(),
                "a friend nobody goes by");
        helper.m_177412_();
    }

    // NO COSTUMES
    // ------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void noCostumesTakesThemAllOff(GameTestHelper helper) {
        var allay = pet(helper, player(helper), true);
        edit(allay, tag -> tag.m_128379_("CostumePumpkin", true));
        // The costume has to be on first, or "off" below would prove nothing.
        helper.m_246336_(allay.wearsCostume(), "no costume to take off");
        var off = false;
        var halloween = false;
        // NoCostumes is a global switch. The finally turns it back off even when a check throws,
        // so no other test runs with costumes off.
        try {
            NoCostumes.set(true);
            // Both results are taken while the switch is on but checked after it is off, so a
            // failing check can't leave it on.
            off = !allay.wearsCostume();
            halloween = AbstractModAllay.isHalloween();
        } finally {
            NoCostumes.set(false);
        }
        helper.m_246336_(off && !halloween, "still in costume: " + !off + ", still Halloween: " + halloween);
        // Turning the switch back off must bring the costume back. The switch hides the costume
        // without removing the pumpkin tag.
        helper.m_246336_(allay.hasCostumePumpkin() && allay.wearsCostume(), "the costume didn't come back");
        helper.m_177412_();
    }

    // CHEF
    // ------------------------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void idleWorkerStaysByItsWorkChest(GameTestHelper helper) {
        setDay(helper);
        var allay = chefWithLarder(helper, player(helper));
        helper.m_177245_(new BlockPos(11, 1, 2), Blocks.f_50016_); // clears the station, so it has nothing to do
        var chest = allay.getWorkChest();
        // If the work chest were its home, staying by it would be no different from staying home.
        helper.m_246336_(!chest.equals(allay.getHomePos()), "the work chest is its home here");
        helper.m_177361_(() -> helper.m_246336_(chest.equals(allay.m_21534_()),
                "it hangs about " + allay.m_21534_() + ", its work chest is at " + chest));
    }

    @GameTest(template = "platform", timeoutTicks = 60)
    public static void workChestAtHomeIsJustHome(GameTestHelper helper) {
        setDay(helper);
        var allay = chefWithLarder(helper, player(helper));
        helper.m_177245_(new BlockPos(11, 1, 2), Blocks.f_50016_);
        allay.setWorkChest(allay.getHomePos());
        // Both are needed: centred on home, and a value above 6.
        helper.m_177361_(() -> helper.m_246336_(allay.getHomePos().equals(allay.m_21534_())
                && allay.m_21535_() > 6f, "it hangs about " + allay.m_21534_() + " within " + allay.m_21535_()));
    }

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void chefListsWhatItIsCooking(GameTestHelper helper) {
        var level = helper.m_177100_();
        var orders = java.util.List.of(
                chefOrder("minecraft:cooked_beef", 1),
                chefOrder("minecraft:cookie", 3),
                chefOrder("minecraft:cooked_beef_from_smoking", 2),
                chefOrder("allayfolks:no_such_recipe", 4));
        // Only the orders matter here; stock, dishes and the other parts are left empty.
        var cooking = new ChefOrders.Status(orders, Map.of(), java.util.List.of(),
                java.util.List.of(), java.util.List.of(), Map.of()).cooking(level.m_7465_(), level.m_9598_());
        // Four orders make two lines: both beef recipes fold into one, and the unknown recipe adds
        // none.
        helper.m_246336_(cooking.size() == 2, "lines: " + cooking);
        // orders for one dish by two recipes make one line, an unknown recipe none;
        // names are compared as they print
        var steak = ((TranslatableContents) cooking.get(0).m_214077_()).m_237523_();
        var cookies = ((TranslatableContents) cooking.get(1).m_214077_()).m_237523_();
        // The two beef recipes are merged into one steak line: 1 + 2 = 3.
        helper.m_246336_(steak[0].equals(3)
                && ((Component) steak[1]).getString().equals(new ItemStack(Items.f_42580_).m_41786_().getString()),
                "steak: " + cooking.get(0));
        helper.m_246336_(cookies[0].equals(24) // 3 batches of eight
                && ((Component) cookies[1]).getString().equals(new ItemStack(Items.f_42572_).m_41786_().getString()),
                "cookies: " + cooking.get(1));
        helper.m_177412_();
    }

    private static ChefOrders.Order chefOrder(String recipe, int left) {
        return new ChefOrders.Order(net.minecraft.resources.ResourceLocation.parse(recipe), left);
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 75)
    public static void chefCooksWhatIsOrdered(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        allay.getWorkChest();

        var chest = helper.m_177449_(new BlockPos(3, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42579_, 2)); // two steaks' beef

        allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 2);
        // retried until all of these hold
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42580_), "no steak in its inventory yet");
            helper.m_246336_(!chestHas(helper, chest, Items.f_42579_), "the raw beef is still in the larder");
            helper.m_246336_(allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class)
                            .orderCook() == null, "the order isn't done");
            // Exactly 2, matching the order of two. A dish counted twice or not at all fails.
            helper.m_246336_(unlockCount(helper, allay, "dishes_cooked") == 2, "two steaks, counted: "
                    + unlockCount(helper, allay, "dishes_cooked"));
        });
    }

    private static final ResourceLocation COOKED_BEEF_RECIPE =
            ResourceLocation.withDefaultNamespace("cooked_beef");

    @GameTest(template = "platform", timeoutTicks = 20 * 75)
    public static void chefTakesAnOrderFromTheBook(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);

        var chest = helper.m_177449_(new BlockPos(3, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42579_, 2)); // two steaks' beef

        // a few ticks in
        helper.m_177306_(5L, () -> {
            // Two are asked for and two beef are stocked, so the order fits the kitchen and is
            // taken whole.
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 2);
            var status = ChefOrders.status(player, allay.m_19879_());
            helper.m_246336_(status.orders().size() == 1
                                     && status.orders().get(0).recipe().equals(COOKED_BEEF_RECIPE)
                                     && status.orders().get(0).left() == 2,
                    "its order isn't reported");
        });
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42580_),
                "no steak in its inventory yet"));
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 2)
    public static void chefOrdersFromTheBookAreChecked(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var job = allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);

        // a few ticks in
        helper.m_177306_(5L, () -> {
            // nothing to cook with: it won't take an order it can't fill
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            // The larder is still empty at this point; it is filled just below.
            helper.m_246336_(job.orderCook() == null, "it took an order with no ingredients");

            fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)),
                    new ItemStack(Items.f_42579_, 2), new ItemStack(Items.f_42405_, 3));

            var stalk = ResourceLocation.withDefaultNamespace("iron_block"); // a real recipe, not a dish
            // A recipe that exists but makes no dish is refused.
            ChefOrders.ask(player, allay.m_19879_(), stalk, 1);
            helper.m_246336_(job.orderCook() == null, "it took an order for something that's no dish");

            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(COOKED_BEEF_RECIPE.equals(job.orderCook()), "it didn't take the order");

            // a second order doesn't push out the one it's on
            ChefOrders.ask(player, allay.m_19879_(), ResourceLocation.withDefaultNamespace("bread"), 1);
            helper.m_246336_(COOKED_BEEF_RECIPE.equals(job.orderCook()), "a new order pushed out the one it was on");

            // + adds one, up to what its kitchen has, - takes one off, and it stops at none
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);          // +
            helper.m_246336_(job.orderLeft() == 2, "+ didn't add one to the order");
            // The larder holds two beef, so a third step up is refused and the order stays at 2.
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);          // +, past its kit
            helper.m_246336_(job.orderLeft() == 2, "+ went past what its kitchen has");
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, -1);         // -
            helper.m_246336_(job.orderLeft() == 1, "- didn't take one off");
            // Stepping down from 1 reaches none, which drops the order entirely rather than
            // leaving an order of zero.
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, -1);         // -, at none
            helper.m_246336_(job.orderCook() == null, "it didn't stop at none");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 2)
    public static void chefOutWithItsOwnerRefusesOrders(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var job = allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_, 2));

        helper.m_177306_(5L, () -> {
            // out with its owner: it takes none...
            edit(allay, tag -> tag.m_128379_("OrderedToStay", false));
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(job.orderCook() == null, "it took an order while following");

            // ...and takes it at home
            edit(allay, tag -> tag.m_128379_("OrderedToStay", true));
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(COOKED_BEEF_RECIPE.equals(job.orderCook()), "it didn't take the order back home");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 2)
    public static void chefKitchenIsNotThePlayers(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var job = allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);
        // the beef is only in the player's inventory; the kitchen gets a crafting table and wheat
        player.m_150109_().m_36054_(new ItemStack(Items.f_42579_, 16));
        helper.m_177245_(new BlockPos(11, 1, 5), net.minecraft.world.level.block.Blocks.f_50091_);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42405_, 3));

        helper.m_177306_(5L, () -> {
            var status = ChefOrders.status(player, allay.m_19879_());
            helper.m_246336_(status.stock().getOrDefault(Items.f_42405_, 0) == 3,
                    "its chest isn't in its kitchen");
            helper.m_246336_(!status.stock().containsKey(Items.f_42579_), "the player's beef counts as its stock");
            helper.m_246336_(status.dishes().contains(Items.f_42406_), "bread isn't listed: " + status.dishes());
            helper.m_246336_(!status.dishes().contains(Items.f_42580_), "steak is listed from the player's beef");
            helper.m_246336_(status.recipes().contains(ResourceLocation.withDefaultNamespace("bread")),
                    "its bread recipe isn't listed");
            // and ordering asks that kitchen, not the player's, even with the beef in it
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(job.orderCook() == null, "it took an order for the player's beef");
            // an id that's no chef reports no kitchen
            helper.m_246336_(ChefOrders.status(player, -12345).recipes().isEmpty(),
                    "another entity id reported a kitchen");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 2)
    public static void chefOnlyMakesWhatItHasAStationFor(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var job = allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);
        // no station in the kitchen
        helper.m_177245_(new BlockPos(11, 1, 2), net.minecraft.world.level.block.Blocks.f_50016_);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_, 2),
                new ItemStack(Items.f_42405_, 3));

        helper.m_177306_(5L, () -> {
            // with no station it offers no dish
            helper.m_246336_(job.offers(helper.m_177100_()).isEmpty(),
                    "it lists dishes with no station: " + job.offers(helper.m_177100_()));
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(job.orderCook() == null, "it took an order with no station");

            // with a smoker: steak is offered, bread still isn't
            helper.m_177245_(new BlockPos(11, 1, 2), net.minecraft.world.level.block.Blocks.f_50619_);
            fuelUp(helper, new BlockPos(11, 1, 2));
            helper.m_246336_(job.offers(helper.m_177100_()).stream()
                            .anyMatch(o -> o.result().m_150930_(Items.f_42580_)),
                    "a smoker makes no steak");
            // Wheat is in the larder, so bread is missing only for want of a crafting table.
            helper.m_246336_(job.offers(helper.m_177100_()).stream()
                            .noneMatch(o -> o.result().m_150930_(Items.f_42406_)),
                    "bread without a crafting table");

            // a soul campfire is a station for campfire cooking
            helper.m_246336_(ChefRecipes.stationsOf(ResourceLocation
                                   .withDefaultNamespace("campfire_cooking"))
                                   .contains(net.minecraft.world.level.block.Blocks.f_50684_),
                    "a soul campfire doesn't count");
            helper.m_177412_();
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 10)
    public static void chefWithNoRoomSaysSo(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var job = allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class);
        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42579_, 2));

        helper.m_177306_(5L, () -> {
            // a full backpack: no room for the dish, so it won't take the order
            for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
                allay.getBackpack().m_6836_(i, new ItemStack(Items.f_42329_));
            }
            ChefOrders.ask(player, allay.m_19879_(), COOKED_BEEF_RECIPE, 1);
            helper.m_246336_(job.orderCook() == null, "it took an order with no room for the dish");

            // set anyway, it has to drop the order
            job.setOrder(COOKED_BEEF_RECIPE, 1);
        });
        // Checked from 10 ticks on and retried until the order is gone, within the 200-tick
        // timeout.
        helper.m_177306_(10L, () -> helper.m_177361_(() -> helper.m_246336_(job.orderCook() == null,
                "it's sitting on the order")));
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 75)
    public static void chefGoesToTheStation(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);

        var chest = helper.m_177449_(new BlockPos(3, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42579_, 1));

        var furnace = helper.m_177449_(new BlockPos(11, 1, 2));
        // A one-element array so the lambda can set it. The |= latches the flag, so one visit to
        // the furnace counts even if the chef has moved away by the final check.
        var atFurnace = new boolean[1];
        allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 1);
        helper.m_177423_(() -> atFurnace[0] |= chefNear(allay, furnace));
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42580_), "no steak in its inventory yet");
            helper.m_246336_(atFurnace[0], "it never went to the furnace");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 75)
    public static void chefCooksFromAnyStorage(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);

        // the beef is in a shulker box
        helper.m_177245_(new BlockPos(5, 1, 5), net.minecraft.world.level.block.Blocks.f_50456_);
        var box = helper.m_177449_(new BlockPos(5, 1, 5));
        // A single beef. The box must end up empty, so the chef has to take from storage other
        // than the larder chest.
        fill(helper, box, new ItemStack(Items.f_42579_));

        allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class).setOrder(COOKED_BEEF_RECIPE, 1);
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42580_), "no steak in its inventory yet");
            helper.m_246336_(((net.minecraft.world.Container) helper.m_177100_().m_7702_(box)).m_7983_(),
                    "the beef is still in the shulker box");
        });
    }

    @GameTest(template = "platform", timeoutTicks = 20)
    public static void chefKnowsWhatCooking(GameTestHelper helper) {
        helper.m_246336_(ChefRecipes.isCooking(ResourceLocation.fromNamespaceAndPath("somemod", "apple_mashing")),
                "a mod's recipe type was left out");
        // The namespace alone doesn't decide: a machine's recipe type is left out even though it
        // belongs to a mod.
        helper.m_246336_(!ChefRecipes.isCooking(ResourceLocation.fromNamespaceAndPath("create", "mixing")),
                "a machine counts as cooking");
        // The path decides here: stonecutting is no cooking even in an unknown namespace.
        helper.m_246336_(!ChefRecipes.isCooking(ResourceLocation.fromNamespaceAndPath("somemod", "stonecutting")),
                "a workshop counts as cooking");

        var providers = ChefRecipes.producers(helper.m_177100_(), java.util.List.of(ChefRecipes.KITCHEN));
        // wheat isn't made by unpacking a hay bale
        helper.m_246336_(providers.getOrDefault(Items.f_42405_, java.util.List.of()).stream().noneMatch(p ->
                p.ingredients().get(0).test(new ItemStack(Items.f_42129_))), "wheat is unpacked from a hay bale");
        // sugar is still made as a part
        helper.m_246336_(providers.containsKey(Items.f_42501_), "sugar should still be made as a part");
        helper.m_177412_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 20)
    public static void chefCooksNothingUnlessAsked(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        var chest = helper.m_177449_(new BlockPos(3, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42579_, 2));

        // A single check 20 * 15 = 300 ticks in, inside the 20 * 20 = 400-tick timeout. Both beef
        // must still be in the larder and no steak made.
        helper.m_177425_().m_177546_(20 * 15, () -> {
            helper.m_246336_(chestHas(helper, chest, Items.f_42579_), "it cooked without being asked");
            helper.m_246336_(!inventoryHas(allay, Items.f_42580_), "steak appeared out of nowhere");
        }).m_177543_();
    }

    @GameTest(template = "platform", timeoutTicks = 20 * 75)
    public static void chefBakesBreadAtACraftingTable(GameTestHelper helper) {
        setDay(helper);
        var player = player(helper);
        var allay = chefWithLarder(helper, player);
        allay.getWorkChest();
        // The crafting table goes at (11, 1, 5), apart from the station spot at (11, 1, 2).
        helper.m_177245_(new BlockPos(11, 1, 5), net.minecraft.world.level.block.Blocks.f_50091_);

        fill(helper, helper.m_177449_(new BlockPos(3, 1, 2)), new ItemStack(Items.f_42405_, 3)); // one loaf's wheat

        allay.getJob(com.renronix.allayfolks.entity.job.ChefJob.class)
                .setOrder(ResourceLocation.withDefaultNamespace("bread"), 1);
        helper.m_177361_(() -> helper.m_246336_(inventoryHas(allay, Items.f_42406_),
                "no bread in its inventory yet"));
    }
}
