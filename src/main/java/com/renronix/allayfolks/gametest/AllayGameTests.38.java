package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.colony.AllayRoster;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.BeekeeperJob;
import com.renronix.allayfolks.entity.job.FarmScenes;
import com.renronix.allayfolks.entity.job.JobPace;
import com.renronix.allayfolks.entity.job.SmelterJob;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests that set the static hooks on SmelterJob or FarmScenes each get their own batch. Tests in
 * one batch run side by side, so they would share those hooks.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {

    // --- an allay that stops being a collector keeps what it's holding ---------------------
    // Once it has picked up the stick, its job is switched; it must stop posing, show nothing
    // in its fists and still have the stick in its inventory.
    @GameTest(template = "platform", batch = "collector_pickup", timeoutTicks = 1000)
    public static void collectorKeepsWhatItHasIfItsJobChanges(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.chooseJob("collector", player);
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        ItemEntity item = helper.m_177189_(Items.f_42398_, 12.5F, 2.2F, 11.5F);
        // These are one-element arrays because the tick lambdas can only capture effectively final
        // locals, while their contents can still change.
        boolean[] changed = {false};
        helper.m_177423_(() -> {
            // The job is switched once, and only after the allay is posing and the stick entity is
            // gone, meaning it was picked up. The flag stops chooseJob from running again on every
            // later tick.
            if (!changed[0] && allay.isCollecting() && !item.m_6084_()) {
                changed[0] = true;
                allay.chooseJob("farmer", player);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(changed[0], "not picked up yet");
            helper.m_277053_(allay.isCollecting(), "still posing");
            helper.m_246336_(allay.getSmeltItem().m_41619_(), "still shows " + allay.getSmeltItem());
            helper.m_246336_(inventoryHas(allay, Items.f_42398_), "the stick was lost");
        });
    }

    // A roster entry that stored its job inside the job-title text gets the bare job name back;
    // a job name already in the current form is left untouched.
    @GameTest(template = "platform")
    public static void rosterOldJobNameFixed(GameTestHelper helper) {
        CompoundTag info = new CompoundTag();
        info.m_128359_("Job",
                Component.Serializer.m_130703_(Component.m_237110_("screen.allayfolks.job_title",
                        new Object[]{Component.m_237115_("job.allayfolks.farmer")})));
        // The stored job starts out wrapped in the job-title text. After the fix it must parse to
        // the bare farmer key.
        AllayRoster.fixOldJob(info);
        Component job = Component.Serializer.m_130701_(info.m_128461_("Job"));
        helper.m_246336_(job != null && job.m_214077_() instanceof TranslatableContents t
                && t.m_237508_().equals("job.allayfolks.farmer"), "old job name not fixed: " + info.m_128461_("Job"));
        // This is the current form. Running the fix again must leave the stored string exactly as
        // it was.
        String now = Component.Serializer.m_130703_(Component.m_237115_("job.allayfolks.miner"));
        info.m_128359_("Job", now);
        AllayRoster.fixOldJob(info);
        helper.m_246336_(now.equals(info.m_128461_("Job")), "a current job name changed");
        // Everything here is checked at once, so the test passes directly rather than waiting on a
        // condition.
        helper.m_177412_();
    }

    // --- the smelter, step by step -----------------------------------------------------------
    // Feeding, lighting and collecting, each checked against the animations it plays.

    /**
     * Places the given furnace, clears the two blocks in front of its face and returns the
     * furnace's absolute position.
     */
    private static BlockPos clearFurnace(GameTestHelper helper, BlockPos relative, BlockState furnace) {
        helper.m_177252_(relative, furnace);
        BlockPos at = helper.m_177449_(relative);
        // The facing is read back from the placed block, so this works for whatever facing the
        // caller passed.
        Direction facing = helper.m_177100_().m_8055_(at).m_61143_(AbstractFurnaceBlock.f_48683_);
        // The block in front of the face and the one above it are cleared, so the spot the allay
        // works from is open.
        helper.m_177100_().m_46597_(at.m_121945_(facing), Blocks.f_50016_.m_49966_());
        helper.m_177100_().m_46597_(at.m_121945_(facing).m_7494_(), Blocks.f_50016_.m_49966_());
        return at;
    }

    @GameTest(template = "platform", timeoutTicks = 2000, batch = "smelter_step")
    public static void smelterFeedsThenLightsInStepWithItsAnimations(GameTestHelper helper) {
        setDay(helper);
        // pin the lighting animation for this test; reset to -1 once it has passed
        SmelterJob.lightForTests = 0;
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 2), new ItemStack(Items.f_42413_, 1));
        BlockPos at = clearFurnace(helper, new BlockPos(12, 2, 8), Blocks.f_50094_.m_49966_()
                .m_61124_(AbstractFurnaceBlock.f_48683_, Direction.SOUTH));
        // the furnace's face, which the allay's position is checked against
        Direction facing = helper.m_177100_().m_8055_(at).m_61143_(AbstractFurnaceBlock.f_48683_);
        AbstractFurnaceBlockEntity oven = (AbstractFurnaceBlockEntity) helper.m_177100_().m_7702_(at);
        int ticks[] = {0, 0};
        boolean[] sawIron = {false};
        boolean[] sawCoal = {false};
        String[] wrongSpot = {null};
        // the animations sent to this furnace, recorded as they are sent
        Set<String> moved = new HashSet<>();
        // Only payloads for this allay and this furnace are kept, so other entities sending
        // animations cannot fill the set.
        FarmScenes.sentForTests = payload -> {
            if (payload.allay() == allay.m_19879_() && payload.pos().equals(at)) {
                moved.add(payload.anim());
            }
        };
        helper.m_177423_(() -> {
            if (!allay.isSmelting()) {
                return;
            }
            // ticks[1] counts every smelting tick. ticks[0] counts only those before the furnace
            // was fed or lit.
            ticks[1]++;
            // ticks while the furnace is still empty and unlit
            if (oven.m_8020_(0).m_41619_() && !helper.m_177100_().m_8055_(at).m_61143_(AbstractFurnaceBlock.f_48684_)) {
                ticks[0]++;
            }
            sawIron[0] |= allay.getSmeltItem().m_150930_(Items.f_151050_);
            sawCoal[0] |= allay.getSmeltItem().m_150930_(Items.f_42413_);
            // where it stands, read against the furnace's face
            double dx = allay.m_20185_() - (at.m_123341_() + 0.5);
            double dz = allay.m_20189_() - (at.m_123343_() + 0.5);
            double up = allay.m_20186_() - at.m_123342_();
            // This is the distance out from the furnace's face: the offset along the facing
            // direction, minus the half block from the centre to the face. For example, with a
            // furnace facing south and the allay 0.8 blocks south of its centre, out is 0.3. The
            // next line gives the sideways offset along the face.
            double out = dx * facing.m_122429_() + dz * facing.m_122431_() - 0.5;
            double side = dx * facing.m_122431_() - dz * facing.m_122429_();
            // Only the first position outside the window is kept: 0.05 to 0.6 blocks out, within
            // 0.4 to either side, and -0.1 to 0.5 up from the furnace's base.
            if (wrongSpot[0] == null && (out < 0.05 || out > 0.6 || Math.abs(side) > 0.4
                    || up < -0.1 || up > 0.5)) {
                wrongSpot[0] = String.format(
                        "smelting %.2f out from the furnace's face, %.2f aside, %.2f up", out, side, up);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(wrongSpot[0] == null, wrongSpot[0]);
            int peek = SmelterJob.PEEK_TICKS;
            // Peek, feed and light must all have been spent working, and the job must be over.
            helper.m_246336_(
                    ticks[1] >= peek + SmelterJob.FEED_TICKS + SmelterJob.LIGHT_TICKS
                            && !allay.isSmelting(),
                    "still at it, " + ticks[1] + " ticks so far");
            // ticks[0] only grows while the furnace is still empty and unlit. Reaching the peek,
            // the feed and the lit tick, with one tick of slack, shows nothing was fed or lit
            // sooner.
            helper.m_246336_(
                    ticks[0] >= peek + SmelterJob.FEED_TICKS + SmelterJob.LIT_TICK - 1,
                    "the furnace was fed or lit after " + ticks[0]
                            + " ticks, before the second strike");
            SmelterJob job = allay.getJob(SmelterJob.class);
            helper.m_246336_(
                    job != null && job.lastAnim().equals("smelt_light_nap"),
                    "the wrong light: " + (job == null ? null : job.lastAnim()));
            SmelterJob.lightForTests = -1;
            // The hook is swapped for one that does nothing, so later tests no longer add to this
            // test's set.
            FarmScenes.sentForTests = payload -> {
            };
            helper.m_246336_(moved.contains("smelt_feed")
                            && moved.contains("smelt_light_nap"),
                    "the furnace wasn't told to move: " + moved);
            helper.m_246336_(sawIron[0] && sawCoal[0],
                    "not the real things in its fists: iron " + sawIron[0] + ", coal " + sawCoal[0]);
            // Either the input slot still holds the iron or it has already been smelted into the
            // output. Both mean something went in.
            helper.m_246336_(!oven.m_8020_(0).m_41619_() || !oven.m_8020_(2).m_41619_(),
                    "nothing went into the furnace");
            helper.m_246336_(allay.getSmeltItem().m_41619_(),
                    "still shows " + allay.getSmeltItem());
        });
    }

    @GameTest(template = "platform", timeoutTicks = 1000, batch = "smelter_step_lit")
    public static void smelterOnlyFeedsAFurnaceAlreadyGoing(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 1), new ItemStack(Items.f_42413_, 1));
        BlockPos at = clearFurnace(helper, new BlockPos(12, 2, 8), Blocks.f_50094_.m_49966_()
                .m_61124_(AbstractFurnaceBlock.f_48684_, true));
        AbstractFurnaceBlockEntity oven = (AbstractFurnaceBlockEntity) helper.m_177100_().m_7702_(at);
        // give the lit furnace fuel so it keeps burning
        CompoundTag burning = oven.m_187482_();
        // The lit state alone has no burn time, so the furnace's own tick could put it out and the
        // allay would have to light it as well.
        burning.m_128376_("BurnTime", (short) 6000);
        oven.m_142466_(burning);
        int[] ticks = {0};
        helper.m_177423_(() -> {
            if (allay.isSmelting()) {
                ticks[0]++;
            }
        });
        // at a furnace already going it only feeds, so it works about FEED_TICKS
        helper.m_177361_(() -> {
            helper.m_246336_(!oven.m_8020_(0).m_41619_()
                            || !oven.m_8020_(2).m_41619_(),
                    "nothing went into the furnace");
            helper.m_246336_(!allay.isSmelting(), "still at it");
            // A furnace already going should cost only the feed, allowing one tick short or two
            // over. A longer run means it also played a lighting step.
            helper.m_246336_(
                    ticks[0] >= SmelterJob.FEED_TICKS - 1
                            && ticks[0] <= SmelterJob.FEED_TICKS + 2,
                    "it worked " + ticks[0]
                            + " ticks at a furnace already going");
        });
    }

    // The smelter takes the furnace's output only once its animation has ended.
    @GameTest(template = "platform", timeoutTicks = 1000, batch = "smelter_step_collect")
    public static void smelterCollectsInStepWithItsAnimation(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        BlockPos at = clearFurnace(helper, new BlockPos(12, 2, 8), Blocks.f_50094_.m_49966_());
        // ingots waiting in the output slot
        AbstractFurnaceBlockEntity oven = (AbstractFurnaceBlockEntity) helper.m_177100_().m_7702_(at);
        oven.m_6836_(2, new ItemStack(Items.f_42416_, 3));
        int[] ticks = {0};
        boolean[] early = {false};
        boolean[] shown = {false};
        helper.m_177423_(() -> {
            if (allay.isSmelting()) {
                ticks[0]++;
                // the ingots must stay in the furnace until it has stopped smelting
                early[0] |= oven.m_8020_(2).m_41619_() || inventoryHas(allay, Items.f_42416_);
                // and an ingot is shown in its fists meanwhile
                shown[0] |= allay.getSmeltItem().m_150930_(Items.f_42416_);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42416_) && !allay.isSmelting(),
                    "no ingots in its inventory yet");
            helper.m_246336_(oven.m_8020_(2).m_41619_(), "ingots left in the furnace");
            helper.m_246336_(!early[0], "the ingots left the furnace before its animation ended");
            helper.m_246336_(shown[0], "no ingot in its fists");
            // The whole collect animation must have been worked through.
            helper.m_246336_(ticks[0] >= SmelterJob.COLLECT_TICKS,
                    "it worked only " + ticks[0] + " ticks");
        });
    }

    // --- the smelter waits out its own finish -------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 1200, batch = "smelter_step_finish")
    public static void smelterPlaysItsFinishBeforeTakingTheOutput(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        BlockPos at = clearFurnace(helper, new BlockPos(12, 2, 8), Blocks.f_50094_.m_49966_());
        AbstractFurnaceBlockEntity oven = (AbstractFurnaceBlockEntity) helper.m_177100_().m_7702_(at);
        oven.m_6836_(2, new ItemStack(Items.f_42416_, 3));
        // pin the finish animation played before the output is taken
        SmelterJob.finishForTests = 2;
        // ticks[1] stays -1 unless the output slot is seen empty while it is still smelting. It
        // then records the tick that happened on.
        int[] ticks = {0, -1};
        String[] anims = {null, null};
        helper.m_177423_(() -> {
            SmelterJob job = allay.getJob(SmelterJob.class);
            if (allay.isSmelting() && job != null) {
                ticks[0]++;
                // The first animation seen and the latest one are both kept, so the start and the
                // end can be checked.
                if (anims[0] == null) {
                    anims[0] = job.lastAnim();
                }
                anims[1] = job.lastAnim();
                if (ticks[1] < 0 && oven.m_8020_(2).m_41619_()) {
                    ticks[1] = ticks[0];
                }
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42416_) && !allay.isSmelting(),
                    "no ingots in its inventory yet");
            // clear the pinned finish so other tests aren't affected
            SmelterJob.finishForTests = -1;
            helper.m_246336_("smelt_take".equals(anims[0]),
                    "it began with " + anims[0]);
            helper.m_246336_("smelt_mirror".equals(anims[1]),
                    "it finished with " + anims[1]);
            // The output slot was never empty during smelting. The ingots are only taken once
            // smelting has ended.
            helper.m_246336_(ticks[1] < 0,
                    "the ingots left the furnace " + ticks[1]
                            + " ticks in, before the finish ended");
            // Pinning finish 2 lengthens the collect to collectTicks(2), with one tick of slack.
            helper.m_246336_(ticks[0] >= SmelterJob.collectTicks(2) - 1,
                    "it worked only " + ticks[0] + " ticks");
        });
    }

    // If the furnace is broken while it works, the raw iron and coal are not lost.
    @GameTest(template = "platform", timeoutTicks = 1000, batch = "smelter_step_broken")
    public static void smelterKeepsItsThingsIfTheFurnaceGoes(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42409_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_151050_, 2), new ItemStack(Items.f_42413_, 1));
        BlockPos at = clearFurnace(helper, new BlockPos(12, 2, 8), Blocks.f_50094_.m_49966_());
        boolean[] broken = {false};
        helper.m_177423_(() -> {
            // The furnace is broken on the first smelting tick only.
            if (allay.isSmelting() && !broken[0]) {
                broken[0] = true;
                helper.m_177100_().m_46597_(at, Blocks.f_50016_.m_49966_());
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(broken[0], "it never got to the furnace");
            helper.m_246336_(!allay.isSmelting(), "still smelting at nothing");
            // The items count as kept whether they went back to the chest or stayed with the
            // allay.
            helper.m_246336_(chestHas(helper, chest, Items.f_151050_) || inventoryHas(allay, Items.f_151050_),
                    "the raw iron is gone");
            helper.m_246336_(chestHas(helper, chest, Items.f_42413_) || inventoryHas(allay, Items.f_42413_),
                    "the coal is gone");
        });
    }

    // --- the beekeeper, step by step ----------------------------------------------------

    @GameTest(template = "platform", timeoutTicks = 2400, batch = "beekeeper_step")
    public static void beekeeperWorksInStepWithItsAnimations(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42590_, 1));
        BlockPos hive = new BlockPos(12, 2, 8);
        // Level 5 is the full honey level, and the tick counter below relies on it.
        helper.m_177252_(hive, Blocks.f_50718_.m_49966_()
                .m_61124_(BeehiveBlock.f_49564_, 5)
                .m_61124_(BeehiveBlock.f_49563_, Direction.SOUTH));
        BlockPos at = helper.m_177449_(hive);
        // clear the two blocks in front of the hive's face
        Direction facing = helper.m_177100_().m_8055_(at).m_61143_(BeehiveBlock.f_49563_);
        helper.m_177100_().m_46597_(at.m_121945_(facing), Blocks.f_50016_.m_49966_());
        helper.m_177100_().m_46597_(at.m_121945_(facing).m_7494_(), Blocks.f_50016_.m_49966_());
        int ticks[] = {0, 0};
        boolean[] early = {false};
        String[] wrongSpot = {null};
        helper.m_177423_(() -> {
            if (!allay.isBeekeeping()) {
                return;
            }
            ticks[1]++;
            // ticks while the hive is still full
            if (helper.m_177100_().m_8055_(at).m_61143_(BeehiveBlock.f_49564_) == 5) {
                ticks[0]++;
            }
            early[0] |= inventoryHas(allay, Items.f_42787_);
            // where it stands, read against the hive's face
            double dx = allay.m_20185_() - (at.m_123341_() + 0.5);
            double dz = allay.m_20189_() - (at.m_123343_() + 0.5);
            double up = allay.m_20186_() - at.m_123342_();
            double out = dx * facing.m_122429_() + dz * facing.m_122431_() - 0.5;
            double side = dx * facing.m_122431_() - dz * facing.m_122429_();
            // The hive's window differs from the furnace's: at least 0.1 out, and 0.1 to 0.7 up
            // from the hive's base.
            if (wrongSpot[0] == null && (out < 0.1 || out > 0.6 || Math.abs(side) > 0.4
                    || up < 0.1 || up > 0.7)) {
                wrongSpot[0] = String.format(
                        "beekeeping %.2f out from the hive's face, %.2f aside, %.2f up", out, side, up);
            }
        });
        helper.m_177361_(() -> {
            helper.m_246336_(wrongSpot[0] == null, wrongSpot[0]);
            helper.m_246336_(inventoryHas(allay, Items.f_42787_) && !allay.isBeekeeping(),
                    String.format("no honey in its inventory yet (beekeeping %s, %d ticks; %.2f %.2f %.2f from the hive, its front %s)",
                            allay.isBeekeeping(), ticks[1],
                            allay.m_20185_() - at.m_123341_() - 0.5, allay.m_20186_() - at.m_123342_(),
                            allay.m_20189_() - at.m_123343_() - 0.5, facing));
            helper.m_246336_(!early[0],
                    "the honey was in its inventory before its animation ended");
            // The hive must stay full through the harvest, allowing two ticks.
            helper.m_246336_(ticks[0] >= BeekeeperJob.HONEY_HARVEST_TICKS - 2,
                    "the hive was emptied after " + ticks[0]
                            + " ticks, before the line-up, the smoke and the bottling");
            // ticks[1] counts every beekeeping tick and must cover the full honey job.
            helper.m_246336_(ticks[1] >= BeekeeperJob.HONEY_TICKS,
                    "it worked only " + ticks[1] + " ticks");
        });
    }

    // --- the beekeeper waits out its tug of war ----------------------------------------

    @GameTest(template = "platform", timeoutTicks = 2400, batch = "beekeeper_finish")
    public static void beekeeperPlaysItsFinishBeforeTakingTheComb(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42590_));
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        fill(helper, chest, new ItemStack(Items.f_42574_));
        BlockPos hive = new BlockPos(12, 1, 8);
        helper.m_177252_(hive, Blocks.f_50717_.m_49966_().m_61124_(BeehiveBlock.f_49564_, 5));
        BlockPos at = helper.m_177449_(hive);
        int[] ticks = {0, 0};
        boolean[] early = {false};
        String[] played = {""};
        helper.m_177423_(() -> {
            BeekeeperJob job = allay.getJob(BeekeeperJob.class);
            if (job != null) {
                // pin the finish animation and record which one it plays
                job.finishForTests(2);
                played[0] = job.lastFinish();
            }
            if (!allay.isBeekeeping()) {
                return;
            }
            ticks[0]++;
            // In this test ticks[1] is the full-hive counter, the reverse of the honey test.
            if (helper.m_177100_().m_8055_(at).m_61143_(BeehiveBlock.f_49564_) == 5) {
                ticks[1]++;
            }
            early[0] |= inventoryHas(allay, Items.f_42784_);
        });
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_42784_) && !allay.isBeekeeping(),
                    "no honeycomb in its inventory yet (" + ticks[0] + " ticks)");
            helper.m_246336_(!early[0],
                    "the comb was in its inventory before its finish ended");
            helper.m_246336_("bee_comb_tug".equals(played[0]),
                    "it played " + played[0] + ", not the tug-of-war");
            // the comb harvest plus the tug-of-war finish
            int longest = BeekeeperJob.COMB_HARVEST_TICKS + JobPace.t(81);
            // The work must cover the harvest and the tug finish, allowing two ticks.
            helper.m_246336_(ticks[0] >= longest - 2,
                    "it worked " + ticks[0] + " ticks, under the line-up, cut and tug-of-war's "
                            + longest);
            // The hive must stay full until the cut, allowing two ticks.
            helper.m_246336_(ticks[1] >= BeekeeperJob.COMB_HARVEST_TICKS - 2,
                    "the hive was emptied after " + ticks[1] + " ticks, before the cut");
        });
    }

}
