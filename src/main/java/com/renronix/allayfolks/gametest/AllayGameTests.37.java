package com.renronix.allayfolks.gametest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.entity.job.FarmCrops;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.entity.job.ShepherdJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.BeetrootBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    /** Each farmer scene's line-up and finishes must last, in the job's ticks, as long as their
     * animation files say (Glow's come in four variants), and Mega's finishes must come free
     * when the job harvests. */
    @GameTest(template = "platform")
    public static void farmerScenesLastAsLongAsTheirAnimations(GameTestHelper helper) {
        // Every mismatch is gathered so one run reports them all, joined by "; ".
        List<String> wrong = new ArrayList<>();
        for (FarmerJob.Scene scene : FarmerJob.Scene.values()) {
            List<String> names = new ArrayList<>();
            List<Integer> ticks = new ArrayList<>();
            names.add(scene.lineUp);
            ticks.add(scene.lineUpTicks);
            // finishes and finishTicks are read as parallel arrays, so finishTicks must be at
            // least as long as finishes.
            for (int i = 0; i < scene.finishes.length; i++) {
                names.add(scene.finishes[i]);
                ticks.add(scene.finishTicks[i]);
            }
            // Index 0 is the line-up and index i is finishes[i-1]. That is why Mega's harvest
            // check skips i == 0 and reads harvestTicks[i - 1].
            for (int i = 0; i < names.size(); i++) {
                boolean glow = scene == FarmerJob.Scene.GLOW;
                // Glow has four variant files per animation, and each one must match the same tick
                // count.
                String[] files = glow ? new String[] {names.get(i) + "_v1", names.get(i) + "_v2",
                        names.get(i) + "_v3", names.get(i) + "_v4"}
                        : new String[] {names.get(i)};
                for (String file : files) {
                    String path = "/assets/allayfolks/farm_props/" + file + ".json";
                    try (InputStream in = AllayGameTests.class.getResourceAsStream(path)) {
                        // A missing file is noted and the next variant is still checked.
                        if (in == null) {
                            wrong.add(path + " missing");
                            continue;
                        }
                        JsonObject json = JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        // The length in seconds becomes ticks at 20 a second, and the tiny
                        // subtraction keeps an exact whole tick from rounding up on floating
                        // error: 1.25 s gives 25.0, so 25 ticks, not 26. The result goes through
                        // JobPace.FARMER.t so it is compared in the job's own ticks.
                        int length = JobPace.FARMER.t((int) Math.ceil(
                                json.get("length").getAsDouble() * 20 - 1.0e-6));
                        if (length != ticks.get(i)) {
                            wrong.add(file + " lasts " + length + " ticks, the job counts "
                                    + ticks.get(i));
                        }
                        // Mega's finishes also say when the plant comes free
                        if (scene == FarmerJob.Scene.MEGA && i > 0) {
                            int free = JobPace.FARMER.t((int) Math.ceil(
                                    json.get("harvest").getAsDouble() * 20 - 1.0e-6));
                            if (free != scene.harvestTicks[i - 1]) {
                                wrong.add(file + " comes free at " + free
                                        + " ticks, the job harvests at " + scene.harvestTicks[i - 1]);
                            }
                        }
                    } catch (java.io.IOException e) {
                        wrong.add(path + ": " + e);
                    }
                }
            }
        }
        helper.m_246336_(wrong.isEmpty(), String.join("; ", wrong));
        helper.m_177412_();
    }

    /** Each ripe plant is worked at with the work meant for it. */
    @GameTest(template = "platform")
    public static void farmerWorksEachPlantItsWay(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each row is a block state, its FarmCrops kind and the name of the Work expected for it.
        // The name is compared as text with work.name().
        Object[][] cases = {
                {Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7), FarmCrops.Kind.REPLANT, "SWEEP"},
                {Blocks.f_50250_.m_49966_().m_61124_(CropBlock.f_52244_, 7), FarmCrops.Kind.REPLANT, "TUG"},
                {Blocks.f_50444_.m_49966_().m_61124_(BeetrootBlock.f_49657_, 3), FarmCrops.Kind.REPLANT, "TUG"},
                {Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 7), FarmCrops.Kind.REPLANT, "TUG"},
                {Blocks.f_50186_.m_49966_(), FarmCrops.Kind.STEM_FRUIT, "MELON"},
                {Blocks.f_50130_.m_49966_(), FarmCrops.Kind.TALL, "HACK"},
                {Blocks.f_50685_.m_49966_().m_61124_(SweetBerryBushBlock.f_57244_, 3), FarmCrops.Kind.BERRY_BUSH, "BERRY"},
                {Blocks.f_50262_.m_49966_().m_61124_(CocoaBlock.f_51736_, 2), FarmCrops.Kind.REPLANT, "COCOA"}};
        // All cases share one absolute position, and the block state is passed straight to
        // workFor.
        BlockPos pos = helper.m_177449_(new BlockPos(6, 2, 6));
        for (Object[] c : cases) {
            BlockState state = (BlockState) c[0];
            FarmerJob.Work work = FarmerJob.workFor(level, pos, state, (FarmCrops.Kind) c[1]);
            helper.m_246336_(work.name().equals(c[2]),
                    state.m_60734_() + " is worked at as " + work + ", not " + c[2]);
        }
        helper.m_177412_();
    }

    /** Filling and watering keep to the animations' lengths: a dunk before the can is held under,
      * a tip before the pour, the can full as it comes out and the plant watered only as the
      * pour ends. */
    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void gardenerWorksInStepWithItsAnimations(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        // water to fill the can at, and a plant on its own block to water
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        BlockPos soil = new BlockPos(11, 1, 12);
        helper.m_177245_(soil, Blocks.f_50493_);
        helper.m_177245_(soil.m_7494_(), Blocks.f_50746_);
        // runs of the same pouring state with their lengths, and the job's fill and water
        // totals as each run ends
        List<int[]> runs = new ArrayList<>();
        List<int[]> doneAtEnd = new ArrayList<>();
        helper.m_177423_(() -> {
            GardenerJob job = allay.getJob(GardenerJob.class);
            // Ticks before the gardener job exists are not recorded, so the first run starts once
            // the job is there.
            if (job == null) {
                return;
            }
            int state = pouringOf(allay);
            // A new run starts whenever the pouring state changes. The job's totals are noted at
            // that moment, so doneAtEnd.get(k) holds the fill and water totals as run k ended.
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != state) {
                if (!runs.isEmpty()) {
                    doneAtEnd.add(new int[] {job.filledTotal(), job.wateredTotal()});
                }
                runs.add(new int[] {state, 0});
            }
            runs.get(runs.size() - 1)[1]++;
        });
        helper.m_177361_(() -> {
            int fills = 0;
            int pours = 0;
            // The first run has nothing before it and the last run is still open, so only runs
            // with both neighbours are judged. doneBefore is the totals as run i-1 began,
            // doneAfter as run i began, and doneAfterRun as run i ended.
            for (int i = 1; i + 1 < runs.size(); i++) {
                int[] before = runs.get(i - 1);
                int[] run = runs.get(i);
                // There are no totals before run 0, so for the second run they count from zero.
                int[] doneBefore = i >= 2 ? doneAtEnd.get(i - 2) : new int[] {0, 0};
                int[] doneAfter = doneAtEnd.get(i - 1);
                int[] doneAfterRun = doneAtEnd.get(i);
                if (run[0] == 2) { // holding the can under the water
                    // A fill run must follow a dunk run of exactly FILL_START_TICKS. The
                    // held-under run must last the rest, up to FILL_END_TICKS.
                    helper.m_246336_(before[0] == 3 && before[1] == GardenerJob.FILL_START_TICKS,
                            "no dunk (garden_fill_start) before holding the can under: " + before[0]
                                    + " for " + before[1]);
                    helper.m_246336_(run[1] == GardenerJob.FILL_END_TICKS - GardenerJob.FILL_START_TICKS,
                            "held under " + run[1] + " ticks");
                    // The fill total must rise by exactly one across the held-under run, neither
                    // sooner nor twice.
                    helper.m_246336_(doneAfterRun[0] == doneAfter[0] + 1, "the can wasn't full as it came out");
                    fills++;
                }
                if (run[0] == 1) { // pouring
                    helper.m_246336_(before[0] == 3 && before[1] == GardenerJob.POUR_START_TICKS,
                            "no tipping in (garden_water_start) before pouring: " + before[0]
                                    + " for " + before[1]);
                    // the plant is watered only once the pour stops
                    helper.m_246336_(doneAfter[1] == doneBefore[1], "watered before pouring");
                    helper.m_246336_(doneAfterRun[1] == doneAfter[1] + 1, "the plant wasn't watered as it stopped pouring");
                    pours++;
                }
            }
            // The checks above only count what happened, so at least one full fill and one full
            // pour must have been seen.
            helper.m_246336_(fills >= 1 && pours >= 1, "not yet filled and watered: " + fills + " fills, " + pours + " pours");
        });
    }

    /**
     * Its own batch keeps it apart from the other finish test, since both set the static
     * FarmScenes.sentForTests hook.
     */
    @GameTest(template = "platform", batch = "garden_scene_a", timeoutTicks = 3000)
    public static void gardenerPlaysItsOtherFinishes(GameTestHelper helper) {
        gardenerFinishes(helper, false, "garden_water_sneeze", "garden_fill_slosh");
    }

    @GameTest(template = "platform", batch = "garden_scene_b", timeoutTicks = 3000)
    public static void gardenerBonkPlaysOutAfterTheGrowth(GameTestHelper helper) {
        gardenerFinishes(helper, true, "garden_bloom_bonk", "garden_fill_slosh");
    }

    /** Forces the gardener's finishes and checks that the given ones play, that its plant's steps
     * come as line-up, pour, finish, and that the water finish is held for its length. */
    private static void gardenerFinishes(GameTestHelper helper, boolean boneMeal,
                                             String waterFinish, String fillFinish) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42446_));
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        BlockPos crop = new BlockPos(11, 2, 12);
        helper.m_177245_(crop.m_7495_(), Blocks.f_50093_);
        helper.m_177252_(crop, Blocks.f_50249_.m_49966_().m_61124_(CropBlock.f_52244_, 1));
        BlockPos cropAt = helper.m_177449_(crop);
        List<String> steps = new ArrayList<>();
        // The hook is static and keeps only payloads from this allay. Every plant step it sends
        // must name this plant's absolute position.
        FarmScenes.sentForTests = payload -> {
            if (payload.allay() == allay.m_19879_()) {
                helper.m_246336_(payload.pos().equals(cropAt), "a plant step sent for "
                        + payload.pos() + ", not its plant");
                steps.add(payload.anim());
            }
        };
        List<int[]> runs = new ArrayList<>();
        List<String> finishes = new ArrayList<>();
        helper.m_177423_(() -> {
            GardenerJob job = allay.getJob(GardenerJob.class);
            if (job == null) {
                return;
            }
            // The forced finish and bone meal flag are set again every tick, so the job keeps them
            // whatever it chooses itself.
            job.finishForTests(1);
            job.boneMealForTests(boneMeal);
            // Only a change of finish is recorded, so a finish held for many ticks appears once.
            if (job.lastFinish() != null
                    && (finishes.isEmpty() || !finishes.get(finishes.size() - 1).equals(job.lastFinish()))) {
                finishes.add(job.lastFinish());
            }
            int state = pouringOf(allay);
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != state) {
                runs.add(new int[] {state, 0});
            }
            runs.get(runs.size() - 1)[1]++;
        });
        helper.m_177361_(() -> {
            helper.m_246336_(finishes.contains(fillFinish), "no " + fillFinish + " yet: " + finishes);
            helper.m_246336_(finishes.contains(waterFinish), "no " + waterFinish + " yet: "
                    + finishes + ", plant " + helper.m_177100_().m_8055_(cropAt) + ", it at "
                    + helper.m_177452_(allay.m_20183_()) + ", pouring "
                    + pouringOf(allay) + ", steps " + steps);
            // This looks only at the first time the finish appears. If it never appears, i is -1
            // and the order check fails.
            int i = steps.indexOf(waterFinish);
            helper.m_246336_(i >= 2 && steps.get(i - 2).equals("garden_water_start")
                    && steps.get(i - 1).equals("garden_water"),
                    "its plant's steps weren't line-up, pour, finish: " + steps);
            // the run right after a pour is the finish, held for its length
            int finishTicks = JobPace.t(waterFinish.equals("garden_water_sneeze") ? 52 : 64);
            boolean held = false;
            for (int r = 1; r + 1 < runs.size(); r++) {
                // A run of state 3 straight after a pour is the finish. It passes if any such
                // closed run is within one tick of the expected length.
                if (runs.get(r - 1)[0] == 1 && runs.get(r)[0] == 3) {
                    held |= Math.abs(runs.get(r)[1] - finishTicks) <= 1;
                }
            }
            helper.m_246336_(held, "its " + waterFinish + " wasn't held for " + finishTicks + " ticks after the pour");
            // This puts back a no-op hook so later tests no longer add to this test's list.
            FarmScenes.sentForTests = payload -> { };
        });
    }

    /** 1 watering, 0 not pouring, 2 filling the can, 3 any other pouring step. */
    private static int pouringOf(AbstractModAllay allay) {
        // Watering is tested first, so a watering allay reads 1 even though it is also pouring.
        // Reordering these tests would change the run encoding the gardener checks rely on.
        return allay.isWatering() ? 1 : !allay.isPouring() ? 0 : allay.isFillingCan() ? 2 : 3;
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void shepherdPatsSnipsAndHugs(GameTestHelper helper) {
        shepherdTiming(helper, 0);
    }

    @GameTest(template = "platform", timeoutTicks = 1000)
    public static void shepherdWithQuickShearsSkipsThePats(GameTestHelper helper) {
        shepherdTiming(helper, 5);
    }

    /** Without efficiency the shepherd pats before it snips and stays after the fleece comes off;
     * with it, it snips almost at once. */
    private static void shepherdTiming(GameTestHelper helper, int efficiency) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        ItemStack shears = new ItemStack(Items.f_42574_);
        if (efficiency > 0) {
            shears.m_41663_(Enchantments.f_44984_, efficiency);
        }
        allay.m_21008_(InteractionHand.MAIN_HAND, shears);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        Sheep sheep = helper.m_177176_(EntityType.f_20520_, new BlockPos(11, 2, 9));
        sheep.m_21557_(true);
        // ticks it got over the sheep, began snipping and sheared it, and how long it stayed after
        int[] arrived = {-1};
        int[] snipping = {-1};
        int[] sheared = {-1};
        int[] stayed = {0};
        helper.m_177423_(() -> {
            int now = (int) helper.m_177436_();
            Vec3 spot = sheep.m_20182_().m_82520_(0, sheep.m_20206_() + 0.3, 0);
            // Counting as over the sheep uses a 1.6 block radius around a point 0.3 above the
            // sheep's height. Arriving needs a tighter 0.75.
            boolean over = allay.m_20182_().m_82554_(spot) < 1.6;
            if (arrived[0] < 0 && allay.m_20182_().m_82554_(spot) < 0.75) {
                arrived[0] = now;
            }
            // Only the first shearing tick before the wool comes off counts as the start of the
            // snip.
            if (snipping[0] < 0 && allay.isShearing() && sheared[0] < 0) {
                snipping[0] = now;
            }
            if (sheared[0] < 0 && sheep.m_29875_()) {
                sheared[0] = now;
            }
            // Counts only while the ticks since the shear match the count so far. The first tick
            // away from the sheep therefore ends the count for good, and stayed ends up as the
            // unbroken run of ticks over it, starting at the shear tick.
            if (sheared[0] >= 0 && over && stayed[0] == now - sheared[0]) {
                stayed[0]++;
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(sheared[0] >= 0, "the sheep isn't sheared yet");
            helper.m_246336_(snipping[0] >= 0, "it never snipped (shear_snip)");
            // This is the ticks between getting over the sheep and the first snip. Without
            // efficiency it must cover nearly START_TICKS, with three ticks of slack.
            int before = snipping[0] - arrived[0];
            if (efficiency == 0) {
                helper.m_246336_(before >= ShepherdJob.START_TICKS - 3,
                        "it snipped " + before + " ticks after getting there: no pats first");
                helper.m_246336_(stayed[0] >= ShepherdJob.SHORTEST_AFTER_FLEECE - 3, "it left the sheep "
                        + stayed[0] + " ticks after the wool came off");
            } else {
                // With efficiency the snip may come at most three ticks after arriving.
                helper.m_246336_(before <= 3, "quick shears, yet it waited " + before + " ticks before snipping");
            }
            helper.m_246336_(inventoryHas(allay, Items.f_41870_), "no wool in its inventory");
        });
    }

    /** The collector's finish depends on what it picked up. */
    @GameTest(template = "platform")
    public static void collectorReactsToWhatItFinds(GameTestHelper helper) {
        String[] finishes = CollectorJob.FINISHES;
        // finishFor returns an index into CollectorJob.FINISHES, turned here into the finish's
        // name.
        BiFunction<Item, Boolean, String> finish = (item, sneeze) -> finishes[CollectorJob.finishFor(new ItemStack(item),
                sneeze)];
        helper.m_246336_("collect_achoo".equals(finish.apply(Items.f_42398_, true))
                && "collect_showoff".equals(finish.apply(Items.f_42398_, false)), "a stick isn't the usual pickup");
        helper.m_246336_("collect_treasure".equals(finish.apply(Items.f_42415_, false)), "a diamond isn't a treasure");
        helper.m_246336_("collect_treasure".equals(finish.apply(Items.f_42686_, true)), "a rare item isn't a treasure");
        helper.m_246336_("collect_phew".equals(finish.apply(Items.f_42583_, false)), "rotten flesh isn't foul");
        helper.m_177412_();
    }

    /** The item goes at the animation's grab tick, and the pickup is not cut short. */
    @GameTest(template = "platform", batch = "collector_pickup", timeoutTicks = 1000)
    public static void collectorPicksUpInStepWithItsAnimation(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        ItemEntity item = helper.m_177189_(Items.f_42398_, 12.5F, 2.2F, 11.5F);
        // This static setting carries across tests. It is put back to -1 only once the success
        // checks are reached.
        CollectorJob.runawayForTests = 0;
        int[] started = {-1};
        int[] gone = {-1};
        helper.m_177423_(() -> {
            if (started[0] < 0 && allay.isCollecting()) {
                started[0] = (int) helper.m_177436_();
                // These are checked only on the first tick the allay is seen collecting.
                helper.m_246336_(item.m_6084_(), "the stick was gone before it stooped");
                helper.m_246336_(allay.m_20270_(item) < 0.6F, "it stooped from " + allay.m_20270_(item) + " away");
                helper.m_246336_(allay.getSmeltItem().m_150930_(Items.f_42398_),
                        "it won't show the stick: " + allay.getSmeltItem());
            }
            if (gone[0] < 0 && !item.m_6084_()) {
                gone[0] = (int) helper.m_177436_();
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(started[0] >= 0 && gone[0] >= 0, "no pickup yet");
            int grab = CollectorJob.GRAB_TICK;
            // The item must go within one tick of GRAB_TICK, counted from the first collecting
            // tick.
            helper.m_246336_(gone[0] - started[0] >= grab - 1 && gone[0] - started[0] <= grab + 1,
                    "the stick went " + (gone[0] - started[0]) + " ticks into the swoop");
            helper.m_277053_(allay.isCollecting(), "still at it");
            // The pickup must last at least the shorter of the two pickup lengths.
            int shortest = Math.min(CollectorJob.pickupTicks(1), CollectorJob.pickupTicks(3));
            helper.m_246336_(helper.m_177436_() - started[0] >= shortest,
                    "cut short after " + (helper.m_177436_() - started[0]));
            CollectorJob.runawayForTests = -1;
            helper.m_246336_(inventoryHas(allay, Items.f_42398_), "no stick in its inventory yet");
            helper.m_246336_(allay.getSmeltItem().m_41619_(), "still shows " + allay.getSmeltItem());
        });
    }

    /** A runaway item hops off, is caught at the pounce, and the collector flies off after. */
    @GameTest(template = "platform", batch = "collector_runaway", timeoutTicks = 1200)
    public static void collectorChasesARunawayItem(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        ItemEntity item = helper.m_177189_(Items.f_42410_, 12.5F, 2.2F, 11.5F);
        CollectorJob.runawayForTests = 1;
        int[] started = {-1};
        int[] gone = {-1};
        Vec3[] at = {null, null};
        double[] hopped = {0.0};
        helper.m_177423_(() -> {
            if (started[0] < 0 && allay.isCollecting()) {
                started[0] = (int) helper.m_177436_();
                at[0] = item.m_20182_();
                at[1] = allay.m_20182_();
            }
            if (started[0] >= 0 && item.m_6084_()) {
                // This keeps the largest distance the item moved from where it sat as the pickup
                // began, for as long as it still exists.
                hopped[0] = Math.max(hopped[0], item.m_20182_().m_82546_(at[0]).m_165924_());
            }
            if (gone[0] < 0 && !item.m_6084_()) {
                gone[0] = (int) helper.m_177436_();
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(started[0] >= 0 && gone[0] >= 0, "no pickup yet");
            helper.m_246336_(hopped[0] > 0.8, "the apple only hopped " + hopped[0] + " blocks");
            int grab = CollectorJob.RUNAWAY_GRAB;
            // The item must go within one tick of RUNAWAY_GRAB after the pickup began.
            helper.m_246336_(Math.abs(gone[0] - started[0] - grab) <= 1,
                    "the apple went " + (gone[0] - started[0]) + " ticks in, not at the pounce");
            helper.m_277053_(allay.isCollecting(), "still at it");
            helper.m_246336_(inventoryHas(allay, Items.f_42410_), "no apple in its inventory yet");
            CollectorJob job = allay.getJob(CollectorJob.class);
            helper.m_246336_(job != null && "collect_off".equals(job.lastAnim()),
                    "it didn't fly off: " + (job == null ? null : job.lastAnim()));
            CollectorJob.runawayForTests = -1;
        });
    }

    /** If the item goes mid-pickup, the collector stops and goes on to the next one. */
    @GameTest(template = "platform", batch = "collector_pickup", timeoutTicks = 1000)
    public static void collectorStopsIfTheItemGoes(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        ItemEntity item = helper.m_177189_(Items.f_42398_, 12.5F, 2.2F, 11.5F);
        boolean[] taken = {false};
        boolean[] stopped = {false};
        helper.m_177423_(() -> {
            // On the first collecting tick the item is removed mid-pickup and a second one is
            // dropped two blocks away.
            if (!taken[0] && allay.isCollecting()) {
                taken[0] = true;
                item.m_146870_();
                helper.m_177189_(Items.f_42410_, 10.5F, 2.2F, 11.5F);
            } else if (taken[0] && !stopped[0]) {
                // On every tick after that until it stops, it must not have the removed item. Once
                // it stops, it must show nothing.
                helper.m_277053_(inventoryHas(allay, Items.f_42398_), "it got the stick that went");
                stopped[0] = !allay.isCollecting();
                helper.m_246336_(!stopped[0] || allay.getSmeltItem().m_41619_(),
                        "it still shows " + allay.getSmeltItem());
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(stopped[0], "it never stopped");
            helper.m_246336_(inventoryHas(allay, Items.f_42410_), "it didn't carry on with the apple");
        });
    }
}
