package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests that share a batch run together, so each story test has a batch of its own. That keeps the
 * static test hooks set by one test (cartoMomentsForTests, popFinishForTests and the FlyingCrops
 * consumers) from reaching another test in the same run.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // --- the cartographer ---

    /**
     * A cartographer finds its spot, and only some ticks into the find hands its owner the compass,
     * taking the spot's cost in levels as it does.
     */
    @GameTest(template = "platform", timeoutTicks = 900, batch = "cartographer_stories")
    public static void cartographerHandsItsCompassInStep(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        // Every level check below compares f_36078_ against this 30, so the value must stay in
        // step with those checks.
        player.m_9174_(30);
        AbstractModAllay allay = pet(helper, player, false);
        // The job is read from the item in its main hand, and the first step waits until the shown
        // job is "cartographer".
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));

        // The cost is for a spot 1200 blocks away, the same distance passed to spotId below, so 30
        // - cost is the figure expected at the hand-over.
        int cost = com.renronix.allayfolks.entity.job.CartographerDestinations.spotCost(1200);
        // One-element arrays let the lambdas record ticks. -1 means "not seen yet", so each moment
        // is taken only the first time it happens.
        int[] foundAt = {-1};
        int[] givenAt = {-1};
        helper.m_177423_(() -> {
            // These checks run once, on the first tick the story reads "found". Before that tick
            // nothing may be handed over or taken.
            if (foundAt[0] < 0 && "found".equals(allay.getCartoStory())) {
                foundAt[0] = (int) helper.m_177436_();
                // At the moment of the find: no compass anywhere, no levels taken.
                helper.m_246336_(explorerCompass(player).m_41619_() && player.f_36078_ == 30,
                    "its compass or levels went as it found the place");
                helper.m_246336_(allay.isCartographing(), "no props for its find");
            }
            // The first tick a compass turns up in the player's inventory counts as the hand-over.
            if (givenAt[0] < 0 && !explorerCompass(player).m_41619_()) {
                givenAt[0] = (int) helper.m_177436_();
                // The levels are taken as the compass is handed over.
                helper.m_246336_(player.f_36078_ == 30 - cost, "its compass came without its levels being taken");
            }
        });

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
            .m_177562_(() -> {
                // The spot is 1200 blocks along x from the player, at the player's z.
                helper.m_246336_(allay.startExpedition(player, 2,
                    com.renronix.allayfolks.entity.job.CartographerDestinations.spotId(
                        player.m_146903_() + 1200, player.m_146907_())), "it didn't take out its map");
                // Starting an expedition moves the story to "study" at once, not on a later tick.
                helper.m_246336_("study".equals(allay.getCartoStory()) && allay.isCartographing(),
                    "it doesn't study its map");
            })
            .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still at it"))
            .m_177562_(() -> {
                // The foundAt guard comes first, because a find that never happened leaves -1 and
                // would make the gap meaningless. The hand-over must come at least 25 ticks after
                // the find.
                helper.m_246336_(foundAt[0] >= 0 && givenAt[0] - foundAt[0] >= 25,
                    "its compass came " + (givenAt[0] - foundAt[0]) + " ticks into its find");
                // Once the expedition is over, the story, the acting flag and the drawn item must
                // all be cleared.
                helper.m_277053_(allay.isCartographing(), "still in its story");
                helper.m_246336_(allay.getCartoStory() == null, "still in its story: " + allay.getCartoStory());
                helper.m_246336_(allay.getSmeltItem().m_41619_(), "its compass is still drawn in its hand");
            })
            .m_177543_();
    }

    /**
     * With the story's moments pinned for the test, the find still waits out its line-up and the
     * compass still waits out the satchel finish's beat, and exactly one compass is handed over.
     */
    @GameTest(template = "platform", timeoutTicks = 900, batch = "cartographer_stories_windy")
    public static void cartographerWindyLineUpStillHandsItsCompass(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        player.m_9174_(30);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));

        // Test hook for the story's moments; reset once the expedition is over.
        AbstractModAllay.cartoMomentsForTests(1, 2, -1);

        int[] startedAt = {-1};
        int[] foundAt = {-1};
        int[] givenAt = {-1};
        helper.m_177423_(() -> {
            // Only the ticks are recorded here. This test checks timing, not levels.
            if (foundAt[0] < 0 && "found".equals(allay.getCartoStory())) foundAt[0] = (int) helper.m_177436_();
            if (givenAt[0] < 0 && !explorerCompass(player).m_41619_()) givenAt[0] = (int) helper.m_177436_();
        });

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
            .m_177562_(() -> {
                // The start is the tick the expedition is asked for, which is the baseline for the
                // line-up check.
                startedAt[0] = (int) helper.m_177436_();
                helper.m_246336_(allay.startExpedition(player, 2,
                    com.renronix.allayfolks.entity.job.CartographerDestinations.spotId(
                        player.m_146903_() + 900, player.m_146907_())), "it didn't take out its map");
            })
            .m_177552_(() -> helper.m_277053_(allay.isExploring(), "still at it"))
            .m_177562_(() -> {
                // The hook is put back before any assertion, so a failing check can't leave the
                // pinned moments in place for later tests.
                AbstractModAllay.cartoMomentsForTests(-1, -1, -1);
                // Two ticks of slack cover the step that marks the start and the watcher that
                // marks the find landing on neighbouring ticks.
                helper.m_246336_(foundAt[0] - startedAt[0] >= com.renronix.allayfolks.entity.job.JobPace.t(140) - 2,
                    "it found it " + (foundAt[0] - startedAt[0]) + " ticks in, before its windy line-up was over");
                helper.m_246336_(givenAt[0] - foundAt[0] >= com.renronix.allayfolks.entity.job.JobPace.t(100) - 2,
                    "its compass came " + (givenAt[0] - foundAt[0]) + " ticks into its find, before the satchel finish's beat");

                // Exactly one compass: a second hand-over would show up as 2.
                helper.m_246336_(player.m_150109_().m_18947_(com.renronix.allayfolks.registry.ModItems.EXPLORER_COMPASS.get()) == 1,
                    "not one compass");
                helper.m_246336_(allay.getCartoStory() == null && allay.getSmeltItem().m_41619_(), "still in its story");
            })
            .m_177543_();
    }

    /**
     * Stopped as it finds the place, the cartographer gives no compass and takes no levels, and it
     * will start again; a change of job ends the expedition the same way.
     */
    @GameTest(template = "platform", timeoutTicks = 1400, batch = "cartographer_stories_stop")
    public static void cartographerStoppedAsItFindsTakesNothing(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        player.m_9174_(30);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        // A Supplier reads the player's position each time it is called, so the retry targets 1200
        // blocks from where the player stands then.
        java.util.function.Supplier<net.minecraft.resources.ResourceLocation> spot =
            () -> com.renronix.allayfolks.entity.job.CartographerDestinations.spotId(
                player.m_146903_() + 1200, player.m_146907_());
        int kind = 2;

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
            .m_177562_(() -> helper.m_246336_(allay.startExpedition(player, kind, spot.get()), "it didn't take out its map"))
            .m_177552_(() -> helper.m_246336_("found".equals(allay.getCartoStory()), "it hasn't found it yet"))
            .m_177562_(() -> allay.stopExpedition(player))
            .m_177562_(() -> {
                // Stopping right at the find must end both exploring and acting, give no compass,
                // take no levels and put the map away.
                helper.m_277053_(allay.isExploring() || allay.isCartographing(), "still at it, stopped");
                helper.m_246336_(explorerCompass(player).m_41619_() && player.f_36078_ == 30,
                    "stopped, it still gave its compass or took levels");
                helper.m_246336_(allay.getSmeltItem().m_41619_(), "stopped, its compass is still drawn");
                // Once stopped, its pocket map is put away.
                helper.m_277053_(allay.m_21120_(InteractionHand.MAIN_HAND).m_150930_(com.renronix.allayfolks.registry.ModItems.POCKET_MAP.get()),
                    "its map is still out");
                // After a stop, a fresh expedition must be accepted and must reach "found" again.
                helper.m_246336_(allay.startExpedition(player, kind, spot.get()), "it won't try again");
            })
            .m_177552_(() -> helper.m_246336_("found".equals(allay.getCartoStory()), "it hasn't found it again"))
            .m_177562_(() -> work(player, allay, new ItemStack(Items.f_42385_)))
            .m_177552_(() -> helper.m_277053_(allay.isExploring() || allay.isCartographing(),
                "its job changed, and it's still at it"))
            .m_177562_(() -> helper.m_246336_(explorerCompass(player).m_41619_() && player.f_36078_ == 30,
                "its job changed, and it still gave its compass or took levels"))
            .m_177543_();
    }

    /**
     * Idle, the cartographer looks round with its spyglass, or settles at its table when there is
     * ground under it; at its table it still takes an expedition, and a change of job ends the idling.
     */
    @GameTest(template = "platform", timeoutTicks = 800, batch = "cartographer_idles")
    public static void cartographerIdlesWithItsSpyglassOrTable(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        player.m_9174_(30);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));
        int kind = 2;

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
            .m_177562_(() -> {
                allay.m_6274_().m_21936_(net.minecraft.world.entity.ai.memory.MemoryModuleType.f_217778_);
                // High above the ground: no table, only the spyglass.
                allay.m_6027_(player.m_20185_() + 1.0, player.m_20186_() + 5.0, player.m_20189_());
                // startCartoIdle(true) reports whether it settled at a table. High up it returns
                // false but still starts the "look" story.
                helper.m_277053_(allay.startCartoIdle(true), "a table with no ground under it");
                helper.m_246336_("look".equals(allay.getCartoStory()), "no spyglass: " + allay.getCartoStory());
            })
            .m_177552_(() -> helper.m_246336_(allay.getCartoStory() == null, "still looking round"))
            .m_177562_(() -> {
                // When the look story ends, the acting flag must clear too.
                helper.m_277053_(allay.isCartographing(), "still acting after its look round");
                // Close to the ground, it can settle at its table.
                allay.m_6027_(player.m_20185_() + 1.0, player.m_20186_() + 1.3, player.m_20189_());
                // Near the ground, the same call returns true and the story becomes "table".
                helper.m_246336_(allay.startCartoIdle(true), "no table on flat ground");
            })
            .m_177552_(() -> helper.m_246336_("table".equals(allay.getCartoStory()), "it never settled at its table"))
            .m_177562_(() -> helper.m_246336_(
                allay.startExpedition(player, kind,
                    com.renronix.allayfolks.entity.job.CartographerDestinations.spotId(player.m_146903_() + 1200, player.m_146907_())),
                "at its table, it doesn't listen"))
            .m_177562_(() -> {
                // An expedition takes over from the table: the story goes straight to "study".
                helper.m_246336_("study".equals(allay.getCartoStory()), "its table comes before you: " + allay.getCartoStory());
                allay.stopExpedition(player);
                // With false it looks round with the held item even close to the ground.
                allay.startCartoIdle(false);
                helper.m_246336_("look".equals(allay.getCartoStory()), "no spyglass again");
                // Another tool changes its job.
                allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
            })
            .m_177552_(() -> helper.m_277053_(allay.isCartographing(), "its job changed, and it goes on looking round"))
            .m_177543_();
    }

    /**
     * Back with a keepsake meant for someone who isn't there, the cartographer keeps it in its
     * backpack; back with its owner and nothing to give, it just pats its satchel.
     */
    @GameTest(template = "platform", timeoutTicks = 800, batch = "cartographer_back")
    public static void cartographerBackWithItsOwnerAwayKeepsItsKeepsake(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));

        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()), "not a cartographer yet"))
            .m_177562_(() -> {
                // The keepsake is in its backpack to begin with.
                allay.getBackpack().m_19173_(new ItemStack(Items.f_41982_));
                // A random UUID stands for someone other than its owner. The keepsake must stay in
                // the backpack.
                allay.startCartoBack(new ItemStack(Items.f_41982_), java.util.UUID.randomUUID()); // not its owner
                helper.m_246336_("back_gift".equals(allay.getCartoStory()), "no keepsake to show");
            })
            .m_177552_(() -> helper.m_246336_(allay.getCartoStory() == null, "still arriving"))
            .m_177562_(() -> {
                // Nobody to take it: the keepsake stays in its backpack.
                helper.m_246336_(allay.getBackpack().m_18947_(Items.f_41982_) == 1
                    && player.m_150109_().m_18947_(Items.f_41982_) == 0, "its keepsake went astray");
                // Once the "back_gift" story ends, nothing stays drawn and the acting flag clears.
                helper.m_277053_(allay.isCartographing(), "still acting");
                helper.m_246336_(allay.getSmeltItem().m_41619_(), "its keepsake is still drawn");
                // An empty stack with the owner's id gives the "back_keep" story instead of
                // "back_gift".
                allay.startCartoBack(net.minecraft.world.item.ItemStack.f_41583_, player.m_20148_()); // its owner, nothing to give
                helper.m_246336_("back_keep".equals(allay.getCartoStory()), "it doesn't just pat its satchel");
            })
            .m_177552_(() -> helper.m_277053_(allay.isCartographing(), "still arriving"))
            .m_177543_();
    }

    // --- the farmer ---

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void farmerPullsCropsOut(GameTestHelper helper) {
        farmerHarvests(helper, Blocks.f_50249_, Items.f_42619_,
                com.renronix.allayfolks.entity.job.FarmerJob.Work.TUG, 0.1, 0.3);
    }

    /**
     * Each pop finish and planting finish is set in turn and checked in its own batch: the crop
     * flies and is planted with the finish asked for, and the replanting and the sprout come on time.
     */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_finish_0")
    public static void farmerPopFinishPlainThenSparkle(GameTestHelper helper) {
        // Each pop finish is paired with a plant finish. Plant finish 1 is used twice, with pop 1
        // and with pop 3.
        farmerFinishTiming(helper, 0, 0);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_finish_1")
    public static void farmerPopFinishStubbornThenWish(GameTestHelper helper) {
        farmerFinishTiming(helper, 1, 1);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_finish_2")
    public static void farmerPopFinishTwirlThenHop(GameTestHelper helper) {
        farmerFinishTiming(helper, 2, 2);
    }

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_finish_3")
    public static void farmerPopFinishShowThenWish(GameTestHelper helper) {
        farmerFinishTiming(helper, 3, 1);
    }

    /**
     * pop and plant index POP_TICKS, POP_FREE_TICKS and SPROUT_TICKS below, so they must be valid
     * indexes into those arrays.
     */
    private static void farmerFinishTiming(GameTestHelper helper, int pop, int plant) {
        Class<com.renronix.allayfolks.entity.job.FarmerJob> farmer = com.renronix.allayfolks.entity.job.FarmerJob.class;
        com.renronix.allayfolks.entity.job.FarmerJob.popFinishForTests = pop;
        com.renronix.allayfolks.entity.job.FarmerJob.plantFinishForTests = plant;
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42387_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos crop = new BlockPos(11, 1, 11);
        helper.m_177252_(crop.m_7495_(), Blocks.f_50093_.m_49966_().m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_, 7));
        helper.m_177252_(crop, Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7));

        long[] tugEnd = {-1};
        long[] harvested = {-1};
        long[] planting = {-1};
        long[] sprouted = {-1};
        boolean[] tugging = {false};
        double[] rise = {Double.NaN, Double.NaN};
        java.util.List<String> wrong = new java.util.ArrayList<>();

        // The crop's flight marks the harvest.
        com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests = payload -> {
            // Only this allay's first flight counts. Later flights, or flights from other allays,
            // are ignored.
            if (payload.allay() == allay.m_19879_() && harvested[0] < 0) {
                harvested[0] = helper.m_177436_();
                if (payload.finish() != pop) {
                    wrong.add("the crop flew as finish " + payload.finish() + ", not " + pop);
                }
            }
        };
        // The planting: its finish, its seedling, and the crop's spot still empty.
        com.renronix.allayfolks.entity.job.FlyingCrops.plantedForTests = payload -> {
            if (payload.allay() == allay.m_19879_() && planting[0] < 0) {
                planting[0] = helper.m_177436_();
                rise[0] = allay.m_20186_();
                var seedling = net.minecraft.world.level.block.Block.m_49803_(payload.seedling());
                if (payload.finish() != plant) {
                    wrong.add("planted as finish " + payload.finish() + ", not " + plant);
                }
                // The seedling must be the same crop block at age 0.
                if (!seedling.m_60713_(Blocks.f_50249_) || seedling.m_61143_(CropBlock.f_52244_) != 0) {
                    wrong.add("the planting's seedling is " + seedling);
                }
                // The crop's spot must still be empty when the planting is sent, so the sprout is
                // timed from the planting and not from a block already there.
                if (!helper.m_177232_(crop).m_60795_()) {
                    wrong.add("the seedling was in before the planting");
                }
            }
        };
        helper.m_177423_(() -> {
            boolean now = allay.getFarmWork()
                    == com.renronix.allayfolks.entity.job.FarmerJob.Work.TUG;
            if (tugging[0] && !now && tugEnd[0] < 0) {
                tugEnd[0] = helper.m_177436_();
            }
            tugging[0] = now;
            // How far it has risen 20 ticks into the replanting.
            if (planting[0] >= 0 && helper.m_177436_() == planting[0] + 20) {
                rise[1] = allay.m_20186_() - rise[0];
            }
            if (planting[0] >= 0 && sprouted[0] < 0
                    && helper.m_177232_(crop).m_60713_(Blocks.f_50249_)) {
                sprouted[0] = helper.m_177436_();
            }
        });

        helper.m_177361_(() -> {
            helper.m_246336_(wrong.isEmpty(), String.join("; ", wrong));
            // This runs before the subtractions so the -1 markers never reach them.
            helper.m_246336_(harvested[0] >= 0 && planting[0] >= 0 && sprouted[0] >= 0, "not done yet");
            // Replanting should begin POP_TICKS[pop] - POP_FREE_TICKS[pop] ticks after the
            // harvest, within one tick. For example, 30 and 10 would allow 19 to 21.
            int toPlant = (int) (planting[0] - harvested[0]);
            int wantPlant = com.renronix.allayfolks.entity.job.FarmerJob.POP_TICKS[pop]
                    - com.renronix.allayfolks.entity.job.FarmerJob.POP_FREE_TICKS[pop];
            helper.m_246336_(Math.abs(toPlant - wantPlant) <= 1,
                    "replanting began " + toPlant + " ticks after the harvest, not " + wantPlant);
            int toSprout = (int) (sprouted[0] - planting[0]);
            // The sprout should come SPROUT_TICKS[plant] + SPROUT_POP_TICKS ticks into the
            // replanting, within one tick.
            int wantSprout = com.renronix.allayfolks.entity.job.FarmerJob.SPROUT_TICKS[plant]
                    + com.renronix.allayfolks.entity.job.FarmerJob.SPROUT_POP_TICKS;
            helper.m_246336_(Math.abs(toSprout - wantSprout) <= 1,
                    "the seedling came " + toSprout + " ticks into the replanting, not " + wantSprout);
            helper.m_246336_(inventoryHas(allay, Items.f_42619_), "no carrots");
            // It rises about 0.2 blocks to replant.
            helper.m_246336_(Math.abs(rise[1] - 0.2) < 0.03,
                    "it rose " + rise[1] + " to replant, not 0.2");
            // Reset the test hooks.
            com.renronix.allayfolks.entity.job.FarmerJob.popFinishForTests = -1;
            com.renronix.allayfolks.entity.job.FarmerJob.plantFinishForTests = -1;
            com.renronix.allayfolks.entity.job.FlyingCrops.sentForTests = payload -> {};
            com.renronix.allayfolks.entity.job.FlyingCrops.plantedForTests = payload -> {};
        });
    }

    /**
     * With Replant off, the farmer still harvests, but no planting is played.
     */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "farm_finish_noreplant")
    public static void farmerWithReplantOffPlaysNoPlanting(GameTestHelper helper) {
        var allay = worker(helper, net.minecraft.world.item.Items.f_42387_);
        // Replant is turned off before any crop is set, so the first harvest already sees it off.
        allay.getJob(com.renronix.allayfolks.entity.job.FarmerJob.class)
            .settings().setOn(com.renronix.allayfolks.entity.job.FarmerSettings.REPLANT, false);
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos soil = new BlockPos(11, 0, 11);
        ripeCrop(helper, soil, Blocks.f_50249_);
        int[] plantings = {0};
        com.renronix.allayfolks.entity.job.FlyingCrops.plantedForTests = payload -> {
            if (payload.allay() == allay.m_19879_()) plantings[0]++;
        };
        // Once the carrots are in, wait 100 ticks more before checking that nothing was planted.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(inventoryHas(allay, net.minecraft.world.item.Items.f_42619_), "no carrots yet"))
            .m_177544_(100)
            .m_177562_(() -> {
                // The hook is cleared before the assertion so a failing check leaves no counter
                // behind.
                com.renronix.allayfolks.entity.job.FlyingCrops.plantedForTests = payload -> {};
                helper.m_177208_(Blocks.f_50016_, soil.m_7494_());
                helper.m_246336_(plantings[0] == 0, plantings[0] + " replantings played with Replant off");
            })
            .m_177543_();
    }

    /**
     * A ripe carrot comes out in one pull: the ticks spent tugging add up to a single farmer-paced pull.
     */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void farmerPullsACropInOnePull(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42424_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        helper.m_177245_(new BlockPos(11, 0, 9), Blocks.f_49990_);
        BlockPos crop = new BlockPos(11, 1, 11);
        helper.m_177252_(crop.m_7495_(), Blocks.f_50093_.m_49966_().m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_, 7));
        helper.m_177252_(crop, Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7));

        // Counts the ticks spent tugging.
        int[] tugging = {0};
        helper.m_177423_(() -> {
            // Every TUG tick is counted, including any second pull, so a second pull would push
            // the total well past one pull's length.
            if (allay.getFarmWork() == com.renronix.allayfolks.entity.job.FarmerJob.Work.TUG) tugging[0]++;
        });
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, net.minecraft.world.item.Items.f_42619_), "no carrots yet");
            // One pull at farmer pace. The window runs from pull - 8 to pull + 6, so a pull of 40
            // would allow 32 to 46 ticks.
            int pull = com.renronix.allayfolks.entity.job.JobPace.FARMER.t(28);
            helper.m_246336_(tugging[0] >= pull - 8 && tugging[0] <= pull + 6,
                "it tugged " + tugging[0] + " ticks, not one " + pull + "-tick pull");
        });
    }

    // --- the farmer at wheat ---

    @GameTest(template = "platform", timeoutTicks = 1200)
    public static void farmerScythesWheat(GameTestHelper helper) {
        farmerHarvests(helper, Blocks.f_50092_, Items.f_42405_,
                com.renronix.allayfolks.entity.job.FarmerJob.Work.SWEEP, 0.6, 1.2);
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void farmerSweepsGrainInOneLineUpNetherite(GameTestHelper helper) {
        // The same line-up check is run with two different held items.
        farmerSweepsGrainInOneLineUp(helper, Items.f_42397_);
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void farmerSweepsGrainInOneLineUpWooden(GameTestHelper helper) {
        farmerSweepsGrainInOneLineUp(helper, Items.f_42424_);
    }

}
