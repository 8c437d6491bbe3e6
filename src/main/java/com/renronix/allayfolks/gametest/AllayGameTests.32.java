package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.ChefOrders;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** In-game checks for modded allays. */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /**
     * Positions relative to the test structure. They go through m_177449_ before being used with
     * the level.
     */
    private static final BlockPos DOOR = new BlockPos(3, 2, 3);
    static final BlockPos CHEF_STATION = new BlockPos(11, 1, 2);


    /** The furnace's output slot is taken while the chef has a potato to cook. She leaves the
     *  furnace alone, keeps the order, and cooks once the output slot is emptied. */
    @GameTest(template = "platform", timeoutTicks = 1800)
    public static void chefWaitsForABusyFurnace(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay chef = chefWith(helper, player, stations(Blocks.f_50094_),
                new ItemStack(Items.f_42620_));

        // Slot 2 is the furnace's output. A stack of another item there leaves no room for a baked
        // potato.
        stationSlots(helper).m_6836_(2, new ItemStack(Items.f_42416_, 3));

        helper.m_177306_(5L, () ->
                ChefOrders.ask(player, chef.m_19879_(), recipe("baked_potato"), 1));

        helper.m_177306_(120L, () -> {
            // At tick 120 the output must still hold that stack and the input slot 0 must be
            // empty. Then the output is cleared so cooking can go ahead.
            helper.m_246336_(stationSlots(helper).m_8020_(2).m_150930_(Items.f_42416_)
                && stationSlots(helper).m_8020_(0).m_41619_(), "it touched what was in the furnace");
            helper.m_246336_(chef.getJob(ChefJob.class).orderCook() != null, "it dropped the order instead of waiting");
            stationSlots(helper).m_6836_(2, ItemStack.f_41583_);
        });

        // This is retried every tick until it holds or the 1800-tick timeout fails the test.
        helper.m_177361_(() -> helper.m_246336_(chefMade(helper, chef, Items.f_42674_) == 1, "no baked potato yet"));
    }

    /** The chef cooks five potatoes on a campfire, with up to four of them on the fire at once,
     *  and leaves nothing on the ground. */
    @GameTest(template = "platform", timeoutTicks = 3600)
    public static void chefUsesTheCampfire(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay chef = chefWith(helper, player, stations(Blocks.f_50683_),
                new ItemStack(Items.f_42620_, 5));
        ChefJob job = chef.getJob(ChefJob.class);

        // Five separate orders of one, not one order of five.
        helper.m_177306_(5L, () -> {
            for (int i = 0; i < 5; i++) {
                ChefOrders.ask(player, chef.m_19879_(), recipe("baked_potato_from_campfire_cooking"), 1);
            }
        });

        // The most items the campfire ever held at once.
        int[] onFire = {0};
        helper.m_177423_(() -> {
            CampfireBlockEntity pans = (CampfireBlockEntity) helper.m_177100_()
                .m_7702_(helper.m_177449_(CHEF_STATION));
            // This keeps the highest count of non-empty campfire slots seen on any tick.
            onFire[0] = Math.max(onFire[0], (int) pans.m_59065_().stream()
                .filter(it -> !it.m_41619_()).count());
        });

        helper.m_177361_(() -> {
            helper.m_246336_(job.orderCook() == null && chefMade(helper, chef, Items.f_42674_) == 5,
                "made " + chefMade(helper, chef, Items.f_42674_));
            // Exactly 4: five potatoes go onto four campfire slots, so the fire must fill up once
            // while one potato waits its turn.
            helper.m_246336_(onFire[0] == 4, "the campfire held " + onFire[0]);
            helper.m_246336_(nothingDropped(helper), "something was left on the ground");
        });
    }

    /** An unlit campfire offers no dishes. Lit, the chef takes the order; when the fire goes out
     *  while the potato is on it, the order is dropped, the potato comes back and nothing is cooked.
     *
     *  (The fire is put out by setting the block state directly.) */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefNeedsALitCampfire(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay chef = chefWith(helper, player, stations(Blocks.f_50683_),
                new ItemStack(Items.f_42620_));
        ChefJob job = chef.getJob(ChefJob.class);

        BlockPos fire = helper.m_177449_(CHEF_STATION);
        BlockState lit = helper.m_177100_().m_8055_(fire);
        // The same state with the lit property false, so the fire can be switched back and forth
        // by setting the state.
        BlockState out = lit.m_61124_(CampfireBlock.f_51227_, false);

        // The fire goes out once and stays out.
        boolean[] putOut = {false};

        helper.m_177306_(5L, () -> {
            helper.m_177100_().m_46597_(fire, out);
            helper.m_246336_(job.offers(helper.m_177100_()).isEmpty(),
                "it lists dishes for an unlit campfire");

            // The fire is relit before the order, so the order is taken against a lit campfire.
            helper.m_177100_().m_46597_(fire, lit);
            ChefOrders.ask(player, chef.m_19879_(), recipe("baked_potato_from_campfire_cooking"), 1);
            helper.m_246336_(job.orderCook() != null, "it didn't take the order");
        });

        // Put the fire out as soon as something is cooking on it.
        helper.m_177423_(() -> {
            CampfireBlockEntity food = (CampfireBlockEntity) helper.m_177100_().m_7702_(fire);
            // The flag makes this fire only once, so the fire goes out a single time and is never
            // reset by later ticks.
            if (!putOut[0] && food.m_59065_().stream().anyMatch(it -> !it.m_41619_())) {
                putOut[0] = true;
                helper.m_177100_().m_46597_(fire, out);
            }
        });

        helper.m_177361_(() -> {
            // putOut must be part of the check: the order is also null and nothing is made before
            // the fire is ever put out, so without it the test could pass before anything
            // happened.
            helper.m_246336_(putOut[0] && job.orderCook() == null,
                "the order goes on with the fire out: put out " + putOut[0]
                    + ", order " + job.orderCook()
                    + ", chef at " + chef.m_20183_() + ", fire at " + fire
                    + ", on a job " + chef.currentJob());
            helper.m_246336_(inventoryHas(chef, Items.f_42620_), "the potato didn't come back");
            helper.m_246336_(chefMade(helper, chef, Items.f_42674_) == 0, "it cooked on a dead fire");
        });
    }

    /** The chef is reloaded while her potato is in the furnace, and still comes back for the
     *  baked potato. */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void chefComesBackForWhatsInTheFurnace(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay chef = chefWith(helper, player, stations(Blocks.f_50094_),
            new ItemStack(Items.f_42620_));

        helper.m_177306_(5L, () ->
            ChefOrders.ask(player, chef.m_19879_(), recipe("baked_potato"), 1));

        boolean[] reloaded = {false};
        helper.m_177423_(() -> {
            // Reload once, as soon as the potato is in the furnace's input slot.
            if (!reloaded[0] && stationSlots(helper).m_8020_(0).m_150930_(Items.f_42620_)) {
                reloaded[0] = true;
                // An edit that changes nothing, used for the reload round trip alone.
                edit(chef, tag -> {});
            }
        });

        // reloaded must be set, so a potato baked without the reload does not count.
        helper.m_177361_(() -> helper.m_246336_(reloaded[0] && chefMade(helper, chef, Items.f_42674_) == 1,
            "no baked potato after the reload"));
    }


    /** A sculk farmer sent home stays there and goes on farming. The home is a house, an allay
     *  chest or a lantern. */
    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void sculkFarmerSentHomeStaysAndFarms(GameTestHelper helper) {
        sculkFarmerSentHome(helper, 0);
    }

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void sculkFarmerSentToItsChestStaysAndFarms(GameTestHelper helper) {
        sculkFarmerSentHome(helper, 1);
    }

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void sculkFarmerSentToItsLanternStaysAndFarms(GameTestHelper helper) {
        sculkFarmerSentHome(helper, 2);
    }

    /** homeKind: 0 a house door, 1 an allay chest, 2 a lantern. */
    private static void sculkFarmerSentHome(GameTestHelper helper, int homeKind) {
        setDay(helper);
        ServerPlayer player = player(helper);
        encase(helper);

        AbstractModAllay sculk = variantPet(helper, ModEntityTypes.ALLAY_SCULK.get(), player);
        BlockPos home;
        if (homeKind == 1) {
            // The chest takes the spot a door would, so all three kinds of home sit at DOOR.
            helper.m_177252_(DOOR, ModBlocks.ALLAY_CHEST.get().m_49966_());
            home = helper.m_177449_(DOOR);
        } else if (homeKind == 2) {
            home = placeLantern(helper, AttachFace.FLOOR).m_58899_();
        } else {
            home = placeDoor(helper);
        }
        // HomePos is written from an absolute position. Every branch above returns one.
        edit(sculk, t -> t.m_128365_("HomePos", NbtUtils.m_129224_(home)));
        sculk.chooseJob("farmer", player);

        sculk.setWorkTool(new ItemStack(Items.f_42387_));

        BlockPos chest = placeWorkChest(helper, sculk, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        for (int x = 10; x <= 12; x++) {
            BlockPos plot = new BlockPos(x, 0, 11);
            // Three plots in a row. The crop above each is set to 7 so there is wheat to harvest
            // without waiting for growth.
            helper.m_177252_(plot, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(plot.m_7494_(), Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }

        sculk.menuToggleFollow(player);
        // Checked at once, in the same tick as the button press.
        helper.m_246336_(sculk.isOrderedToStay(), "the button didn't send it home");
        helper.m_177423_(() -> {
            // Any tick where it has stopped staying fails the test straight away.
            if (!sculk.isOrderedToStay()) {
                helper.m_177284_("it went back to following (tick " + sculk.f_19797_
                    + ", job " + sculk.getChosenJob() + ", hand " + sculk.m_21205_() + ")");
            }
        });

        helper.m_177361_(() ->
            helper.m_246336_(inventoryHas(sculk, Items.f_42405_)
                    || chestHas(helper, chest, Items.f_42405_), "no wheat harvested"));
    }

    /**
     * A farmer with a home, sent home with the button, stays round its chest while its player
     * keeps moving about the far corner, and does not follow him.
     */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void idleFarmerAtHomeDoesNotFollowItsPlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        encase(helper);

        AbstractModAllay farmer = variantPet(helper, ModEntityTypes.ALLAY_SCULK.get(), player);
        BlockPos home = placeDoor(helper);
        edit(farmer, t -> t.m_128365_("HomePos", NbtUtils.m_129224_(home)));

        hold(player, new ItemStack(Items.f_42387_));
        click(player, farmer, true);

        BlockPos chest = placeWorkChest(helper, farmer, new BlockPos(3, 1, 8));

        farmer.menuToggleFollow(player);
        helper.m_246336_(farmer.isOrderedToStay(), "the button didn't send it home");

        Vec3 chestAt = Vec3.m_82512_(chest);
        int[] nearChestOutOfReach = {0};

        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            // The player moves between spots in the far corner every 30 ticks.
            BlockPos spot = helper.m_177449_(new BlockPos(13 + (int) (t / 60L % 2L), 2, 14 - (int) (t / 90L % 3L)));
            if (t % 30L == 0L) {
                player.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
            }
            // The first 200 ticks are a grace period. The counter is never reset, so the test
            // fails after more than 60 ticks in total, not in a row, spent within 4 blocks of the
            // player and over 8 from the chest.
            if (t > 200L && farmer.m_20270_(player) < 4.0F
                && farmer.m_20182_().m_82554_(chestAt) > 8.0
                && ++nearChestOutOfReach[0] > 60) {
                helper.m_177284_("it follows its player while idle (tick " + t
                    + ", stay " + farmer.isOrderedToStay()
                    + ", job " + farmer.getChosenJob() + ", hand " + farmer.m_21205_()
                    + ", liked " + String.valueOf(farmer.m_6274_().m_21952_(MemoryModuleType.f_217778_)) + ")");
            }
        });

        // At tick 850 of the 900-tick timeout the last checks run and the test passes. Failures
        // before this come from the per-tick checks.
        helper.m_177127_(850L, () -> {
            helper.m_246336_(farmer.isOrderedToStay(), "it went back to following");
            helper.m_246336_(farmer.m_20182_().m_82554_(chestAt) < 10.0,
                "it isn't round its chest: " + String.format("%.1f",
                    farmer.m_20182_().m_82554_(chestAt)) + " from it, "
                    + String.format("%.1f", farmer.m_20270_(player)) + " from its player");
            helper.m_177412_();
        });
    }

    /**
     * A farmer without a home, told to stay, does not follow its player as he moves from one
     * corner to the other.
     */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void homelessFarmerToldToStayDoesNotFollowItsPlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        encase(helper);

        AbstractModAllay farmer = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        hold(player, new ItemStack(Items.f_42387_));
        click(player, farmer, true);
        placeWorkChest(helper, farmer, new BlockPos(3, 1, 8));
        helper.m_246336_(farmer.getHomePos() == null, "it has a home");

        farmer.menuToggleFollow(player);
        helper.m_246336_(farmer.isOrderedToStay(), "the button didn't make it stay");

        // Per corner: ticks spent near the player, and ticks counted.
        int[][] nearPlayer = {{0, 0}, {0, 0}};
        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            // The corner switches every 100 ticks: ticks 0 to 99 are at (14,2,14), 100 to 199 at
            // (1,2,1), and so on.
            int corner = (int) (t / 100L % 2L);
            if (t % 100L == 0L) {
                BlockPos at = helper.m_177449_(corner == 0 ? new BlockPos(14, 2, 14) : new BlockPos(1, 2, 1));
                player.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            }
            if (!farmer.isOrderedToStay()) {
                helper.m_177284_("it went back to following (tick " + t + ")");
            }
            // Count only once it has had 40 ticks to react to the move.
            if (t % 100L >= 40) {
                nearPlayer[corner][1]++;
                if (farmer.m_20270_(player) < 5.0F) nearPlayer[corner][0]++;
            }
        });

        helper.m_177127_(840L, () -> {
            // Following in a corner means being within 5 blocks of the player in more than half of
            // that corner's counted ticks. It fails only if that is true in both corners, so
            // waiting near the corner where the player happens to stand still passes.
            boolean fromFirst = nearPlayer[0][0] * 2 > nearPlayer[0][1];
            boolean fromSecond = nearPlayer[1][0] * 2 > nearPlayer[1][1];
            helper.m_246336_(!fromFirst || !fromSecond,
                "told to stay, it follows its player from corner to corner (by them "
                    + nearPlayer[0][0] + "/" + nearPlayer[0][1] + " and "
                    + nearPlayer[1][0] + "/" + nearPlayer[1][1]
                    + " ticks, liked "
                    + farmer.m_6274_().m_21952_(MemoryModuleType.f_217778_) + ")");
            helper.m_177412_();
        });
    }

    /**
     * Without a home the hoe gives it no job. Later it is given a home, the farmer job and a chest,
     * and sent home: it harvests, and once done it stays round its chest instead of following its
     * player.
     */
    @GameTest(template = "platform", timeoutTicks = 1800)
    public static void farmerGivenItsHomeLastWorksAndStays(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);

        AbstractModAllay farmer = pet(helper, player, false);
        hold(player, new ItemStack(Items.f_42387_));
        click(player, farmer, true);
        // With no home, the hoe must not hand out a job.
        helper.m_246336_(farmer.getChosenJob() == null, "with no home the hoe gave it a job");

        BlockPos chestPos = helper.m_177449_(new BlockPos(3, 1, 8));
        helper.m_177245_(new BlockPos(3, 0, 11), Blocks.f_49990_);
        for (int x = 2; x <= 4; x++) {
            BlockPos plot = new BlockPos(x, 0, 10);
            helper.m_177252_(plot, Blocks.f_50093_.m_49966_().m_61124_(FarmBlock.f_53243_, 7));
            helper.m_177252_(plot.m_7494_(), Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7));
        }

        // The first press happens without a home. The press at tick 60 undoes it, and the test
        // checks it is following again before the home is given.
        farmer.menuToggleFollow(player);

        // -1 means the wheat has not been stored yet.
        long[] doneAt = {-1};
        int[] nearPlayerOffTheChest = {0};
        boolean[] gone = {false};

        helper.m_177306_(60L, () -> {
            farmer.menuToggleFollow(player);
            helper.m_246336_(!farmer.isOrderedToStay(), "it didn't come along again");

            placeDoor(helper);
            AllayHomeBlockEntity home = (AllayHomeBlockEntity)
                helper.m_177100_().m_7702_(helper.m_177449_(DOOR));
            helper.m_246336_(farmer.assignHome(home), "it wasn't given the home");

            farmer.chooseJob("farmer", player);
            helper.m_246336_("farmer".equals(farmer.getChosenJob()), "with a home it took no job");
            placeWorkChest(helper, farmer, new BlockPos(3, 1, 8));

            farmer.menuToggleFollow(player);
            helper.m_246336_(farmer.isOrderedToStay(), "the button didn't send it home");
            gone[0] = true;
        });

        Vec3 chestAt = Vec3.m_82512_(chestPos);
        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            // The player moves between spots in the far corner every 30 ticks.
            BlockPos at = helper.m_177449_(new BlockPos(13 + (int) (t / 60L % 2L), 2, 14 - (int) (t / 90L % 3L)));
            if (t % 30L == 0L) {
                player.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            }

            // Before tick 60 only the player's movement runs.
            if (!gone[0]) return; // everything below is about being at home

            if (!farmer.isOrderedToStay()) {
                helper.m_177284_("it went back to following (tick " + t + ")");
            }
            // Done means wheat is in the chest and none is left in the farmer's inventory.
            if (doneAt[0] < 0 && chestHas(helper, chestPos, Items.f_42405_)
                && !inventoryHas(farmer, Items.f_42405_)) {
                doneAt[0] = t;
            }
            if (farmer.m_20270_(player) < 5.0F
                && farmer.m_20182_().m_82554_(chestAt) > 8.0 && ++nearPlayerOffTheChest[0] > 40) {
                helper.m_177284_("it follows its player (tick " + t + ", done " + doneAt[0]
                    + ", liked " + farmer.m_6274_().m_21952_(MemoryModuleType.f_217778_) + ")");
            }
            // 600 ticks after the wheat is stored, it must still be round its chest.
            if (doneAt[0] >= 0 && t > doneAt[0] + 600L) {
                helper.m_246336_(farmer.m_20182_().m_82554_(chestAt) < 10.0,
                    "done working, it isn't round its chest: "
                        + String.format("%.1f", farmer.m_20182_().m_82554_(chestAt)) + " from it");
                helper.m_177412_();
            }
        });
    }

    /**
     * A farmer sent home is clicked again and again by its player, holding different items or
     * nothing, and still does not follow him away from its chest.
     */
    @GameTest(template = "platform", timeoutTicks = 900)
    public static void clickedFarmerAtHomeDoesNotFollowItsPlayer(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        encase(helper);

        AbstractModAllay farmer = variantPet(helper, ModEntityTypes.ALLAY_BASIC.get(), player);
        BlockPos home = placeDoor(helper);
        edit(farmer, t -> t.m_128365_("HomePos", NbtUtils.m_129224_(home)));

        hold(player, new ItemStack(Items.f_42387_));
        click(player, farmer, true);
        BlockPos chestPos = placeWorkChest(helper, farmer, new BlockPos(3, 1, 8));

        farmer.menuToggleFollow(player);
        helper.m_246336_(farmer.isOrderedToStay(), "the button didn't send it home");

        Vec3 chestAt = Vec3.m_82512_(chestPos);
        int[] near = {0};

        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            // This is a 120-tick cycle: a click at 60, a walk-off at 70. Over 360 ticks the clicks
            // at 60, 180 and 300 use one item, nothing and another item, and the last argument to
            // click is true only at 300.
            if (t % 120L == 60L) {
                // Step up beside it and click, with a different item each time.
                player.m_6021_(farmer.m_20185_() + 1.5, farmer.m_20186_(), farmer.m_20189_());
                hold(player, t % 360L == 60L ? new ItemStack(Items.f_42398_)
                    : t % 360L == 180L ? ItemStack.f_41583_ : new ItemStack(Items.f_42329_));
                click(player, farmer, t % 360L == 300L);
                // Skips this tick's checks, since the player was just placed beside the farmer.
                return;
            }
            if (t % 120L == 70L) {
                // Then walk off to the far corner.
                BlockPos at = helper.m_177449_(new BlockPos(13 + (int) (t / 60L % 2L), 2, 14 - (int) (t / 90L % 3L)));
                player.m_6021_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
            }

            if (!farmer.isOrderedToStay()) {
                helper.m_177284_("it went back to following (tick " + t + ")");
            }

            // Judged only late in each cycle, once the player has been away a while.
            if (t % 120L > 100L && farmer.m_20270_(player) < 4.0F && farmer.m_20182_().m_82554_(chestAt) > 8.0
                && ++near[0] > 15) {
                helper.m_177284_("clicked, it follows its player (tick " + t
                    + ", liked " + farmer.m_6274_().m_21952_(MemoryModuleType.f_217778_) + ")");
            }
        });

        // The test passes at tick 850 unless a per-tick check failed first.
        helper.m_177127_(850L, helper::m_177412_);
    }

}
