package com.renronix.allayfolks.gametest;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.job.PorterJob;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Template names are used as given ("platform") and are not prefixed with this class's name.
 */
@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /**
     * Spawn spot relative to the test structure, not in world coordinates.
     */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    /** A bundle given to a Pack Rat becomes its bag: the bundle's things move into its pack, and a
     * collector that was holding a bundle puts it away. */
    @GameTest(template = "platform")
    public static void bundleIsAPackRatsBag(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);

        ItemStack bundle = new ItemStack(Items.f_151058_);
        // The bundle's contents go under its "Items" tag, one saved stack per entry: 16 of one
        // item and 8 of another.
        ListTag bundled = new ListTag();
        bundled.add(new ItemStack(Items.f_42415_, 16).m_41739_(new CompoundTag()));
        bundled.add(new ItemStack(Items.f_42484_, 8).m_41739_(new CompoundTag()));
        bundle.m_41784_().m_128365_("Items", bundled);
        // This is checked before the job is chosen, so a failure here points at the tool check and
        // not at the hand-over.
        helper.m_246336_(PorterJob.isPorterTool(bundle), "a bundle isn't a Pack Rat's bag");

        allay.chooseJob("porter", player);
        allay.setWorkTool(bundle);
        AbstractModAllay collector = allay(helper);
        // The collector gets the same Owner as the Pack Rat through its saved data.
        edit(collector, tag -> tag.m_128362_("Owner", player.m_20148_()));
        collector.chooseJob("collector", player);
        // The collector starts out holding a bundle; after the change it must keep its job, have
        // the bundle in its inventory, and hold nothing.
        collector.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151058_));

        PorterJob porter = allay.getJob(PorterJob.class);
        // These checks are retried every tick until they all pass or the test times out.
        helper.m_177361_(() -> {
            helper.m_246336_(porter.pack().m_18947_(Items.f_42415_) == 16
                            && porter.pack().m_18947_(Items.f_42484_) == 8,
                    "the bundle's things aren't in its pack");
            // The bag stays as the work tool, but its "Items" tag must be gone, or the same things
            // would exist both in the bag and in the pack.
            helper.m_246336_(!ItemNbt.has(allay.getWorkTool(), "Items"),
                    "things left in the bundle: " + allay.getWorkTool().m_41783_());
            helper.m_246336_("collector".equals(collector.getChosenJob())
                            && inventoryHas(collector, Items.f_151058_)
                            && collector.m_21205_().m_41619_(),
                    "the old collector's bundle: job " + collector.getChosenJob()
                            + ", holding " + collector.m_21205_());
        });
    }

    /** A Pack Rat that's told to farm empties its pack into its owner's inventory. */
    @GameTest(template = "platform")
    public static void packRatHandsItsPackBackOnJobChange(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        // An empty inventory makes the count exact: exactly 20 must come back, no more.
        player.m_150109_().m_6211_();
        AbstractModAllay allay = pet(helper, player, false);
        allay.chooseJob("porter", player);
        allay.setWorkTool(new ItemStack(Items.f_42009_));
        PorterJob porter = allay.getJob(PorterJob.class);
        // The gold goes in a middle slot, so the hand-back has to cover every slot and not just
        // the first.
        porter.pack().m_6836_(3, new ItemStack(Items.f_42417_, 20));

        allay.chooseJob("farmer", player);

        // This is checked right after chooseJob with no ticks in between, so the pack must be
        // emptied during the job change itself.
        helper.m_246336_(porter.pack().m_7983_(), "things left in its pack");
        helper.m_246336_(player.m_150109_().m_18947_(Items.f_42417_) == 20,
                "the gold didn't come back: " + player.m_150109_().m_18947_(Items.f_42417_));
        helper.m_177412_();
    }

    /** An Allay Golem's pack has 54 slots and opens as a double chest. */
    @GameTest(template = "platform")
    public static void golemPackRatHasADoubleChest(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay golem = (AbstractModAllay) helper.m_177176_(ModEntityTypes.ALLAY_GOLEM.get(), ALLAY);
        edit(golem, tag -> tag.m_128362_("Owner", player.m_20148_()));

        golem.chooseJob("porter", player);
        golem.setWorkTool(new ItemStack(Items.f_42009_));

        PorterJob porter = golem.getJob(PorterJob.class);
        // 54 slots are 6 rows of 9, the size of a double chest.
        helper.m_246336_(porter.size() == 54, "the golem's pack isn't 54 slots: " + porter.size());

        // An empty-handed click opens its pack.
        hold(player, ItemStack.f_41583_);
        click(player, golem, false);
        // 6 rows is the double-chest layout; a single chest would show 3.
        helper.m_246336_(player.f_36096_ instanceof ChestMenu menu && menu.m_39265_() == 6,
                "the golem's pack didn't open as a double chest: " + player.f_36096_);
        helper.m_177412_();
    }

    /** A Fisher by a real pond casts only after holding its rod still, catches something, and
     * counts the catch once. */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void fisherCastsAndCatches(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // The pond: a stone bed with water over it.
        for (int x = 1; x <= 14; x++) {
            for (int z = 9; z <= 14; z++) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }

        ItemStack rod = new ItemStack(Items.f_42523_);
        rod.m_41663_(Enchantments.f_44954_, 3);

        allay.chooseJob("fisher", player);
        allay.getBackpack().m_19173_(rod);
        BlockPos chest = placeWorkChest(helper, allay, new BlockPos(3, 1, 7));

        // One-element arrays, because the tick lambda can only change captured state through them.
        long[] still = {-1};   // tick since which the rod has been held still in its hand
        int[] casts = {0};
        boolean[] out = {false};
        long[] cast = {-1};    // tick the first cast was seen
        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            // Resting means its motion is under 1.0E-4 and the rod is in its hand.
            boolean resting = allay.m_20184_().m_82556_() < 1.0E-4 && allay.m_21205_().m_150930_(Items.f_42523_);
            if (cast[0] < 0 && allay.getBobber().isEmpty()) {
                // Only tracked until the first cast. Any tick that isn't resting resets it to -1,
                // so it marks the start of the current unbroken still stretch.
                still[0] = resting ? (still[0] < 0 ? t : still[0]) : -1;
            }
            // The first cast must come after the rod was held still for the release time.
            if (cast[0] < 0 && allay.getBobber().isPresent()) {
                cast[0] = t;
                // For example, if it was still from tick 100, a bobber first seen at tick 100 +
                // CAST_RELEASE_TICKS or later passes.
                helper.m_246336_(still[0] >= 0 && t - still[0] >= FisherJob.CAST_RELEASE_TICKS,
                        "the line went out before the whip of its cast ("
                                + (still[0] < 0 ? "never still" : (t - still[0]) + " ticks still") + ")");
            }
            // Count the times the line goes out.
            if (allay.getBobber().isPresent() != out[0]) {
                // Edge detection: casts goes up only when the bobber appears, not on every tick it
                // stays out.
                out[0] = !out[0];
                casts[0] += out[0] ? 1 : 0;
            }
            Container box = (Container) helper.m_177100_().m_7702_(chest);
            // A null block entity counts as an empty chest.
            boolean inChest = box != null && !box.m_7983_();
            boolean caught = false;
            for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
                ItemStack in = allay.getBackpack().m_8020_(i);
                caught |= !in.m_41619_() && !in.m_150930_(Items.f_42523_);
            }
            // A catch passes only after a cast was seen. It may be in the backpack, in the job
            // load or already in the chest, depending on how far the hand-over got.
            if (cast[0] >= 0 && (caught || !allay.getJobLoad().m_41619_() || inChest)) {
                // One catch, counted once.
                helper.m_246336_(unlockCount(helper, allay, "fish_caught") == 1,
                        "a catch, counted: " + unlockCount(helper, allay, "fish_caught"));
                helper.m_177412_();
            }
            // Fails just before the 2400-tick timeout, so the failure message carries the Allay's
            // state.
            if (t == 2380) helper.m_177284_("no catch: cast at " + cast[0] + ", " + casts[0]
                    + " casts, bobber " + allay.getBobber() + ", job " + allay.getChosenJob()
                    + ", hand " + allay.m_21205_() + ", at " + allay.m_20183_()
                    + ", home " + allay.getHomePos() + ", chest " + allay.getWorkChest());
        });
    }

    /** A Fisher living at home by a pond at (1..14, 9..14), with a rod in its backpack and its work
     * chest placed. */
    private static AbstractModAllay fisherByAPond(GameTestHelper helper, ServerPlayer player) {
        AbstractModAllay allay = pet(helper, player, true);
        for (int x = 1; x <= 14; x++) {
            for (int z = 9; z <= 14; z++) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
                helper.m_177245_(new BlockPos(x, 1, z), Blocks.f_49990_);
            }
        }
        ItemStack rod = new ItemStack(Items.f_42523_);
        rod.m_41663_(Enchantments.f_44954_, 3);
        allay.chooseJob("fisher", player);
        allay.getBackpack().m_19173_(rod);
        placeWorkChest(helper, allay, new BlockPos(3, 1, 7));
        return allay;
    }

    /** Whether it holds a catch: anything but the rod in its backpack, or a job load. */
    private static boolean hasCatch(AbstractModAllay allay) {
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            ItemStack in = allay.getBackpack().m_8020_(i);
            // The rod is in the backpack from the start, so only other items count as a catch.
            if (!in.m_41619_() && !in.m_150930_(Items.f_42523_)) return true;
        }
        return !allay.getJobLoad().m_41619_();
    }

    /** The fight on a real bite: the line stays out until the catch is in its arms, the Allay
     * stays put, and the catch lands in its backpack only at the end of the finish. */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void fisherFightsItsCatchThenFinishes(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = fisherByAPond(helper, player);

        // Pin the finish to one variant so its length is known.
        FisherJob.finishForTests = 1;
        int fight = FisherJob.FIGHT_TICKS;
        int caught = fight + FisherJob.CATCH_TICKS;
        // r counts from the first tick the catch shows. For example, with FIGHT_TICKS 40 and
        // CATCH_TICKS 10, caught is 50: the line must be out through r = 48 and gone from r = 54
        // until end - 2.
        int end = fight + FisherJob.FINISH_TICKS[1];
        long[] start = {-1};
        Vec3[] at = {null};
        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            if (start[0] < 0 && !allay.getCatch().m_41619_()) {
                start[0] = t;
                at[0] = allay.m_20182_();
                // On the fight's first tick the catch is shown but must not yet be stored
                // anywhere.
                helper.m_246336_(!hasCatch(allay), "the catch was its own before the fight");
            }
            if (start[0] >= 0) {
                long r = t - start[0];
                // The bounds leave a few ticks of slack on each side, so one-tick differences in
                // update order don't fail the test.
                if (r < caught - 1) helper.m_246336_(allay.getBobber().isPresent(),
                        "the line went before the catch was in its arms (" + r + " ticks in)");
                if (r > caught + 3 && r < end - 2) helper.m_246336_(allay.getBobber().isEmpty(),
                        "the line's still out after the catch (" + r + " ticks in)");
                if (r < end - 2) {
                    helper.m_246336_(!hasCatch(allay) && !allay.getCatch().m_41619_(),
                            "the catch landed early (" + r + " ticks in)");
                    // Within 0.1 blocks of where it stood when the fight began.
                    helper.m_246336_(allay.m_20182_().m_82554_(at[0]) < 0.1,
                            "it drifted while reeling in (" + r + " ticks in)");
                }
                if (r > end + 3) {
                    helper.m_246336_(hasCatch(allay) && allay.getCatch().m_41619_(),
                            "the catch never landed in its backpack");
                    FisherJob.finishForTests = -1;
                    helper.m_177412_();
                }
            }
            if (t == 2380) { FisherJob.finishForTests = -1;
                helper.m_177284_("no bite: bobber " + allay.getBobber() + ", at " + allay.m_20183_()); }
        });
    }

    /** Rod, hand and backpack taken mid-fight: the line is gone and the catch is still kept. */
    @GameTest(template = "platform", timeoutTicks = 2400)
    public static void fisherRodTakenMidFightKeepsTheCatch(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = fisherByAPond(helper, player);

        long[] start = {-1};
        helper.m_177423_(() -> {
            long t = helper.m_177436_();
            if (start[0] < 0 && !allay.getCatch().m_41619_()) start[0] = t;
            // Ten ticks into the fight, the rod is taken from its tool slot, its hand and its
            // backpack at once.
            if (start[0] >= 0 && t == start[0] + 10L) {
                allay.setWorkTool(ItemStack.f_41583_);
                allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                allay.getBackpack().m_19195_();
            }
            // The backpack was emptied at +10, so a catch found at +16 must have been put away
            // after the rod was taken.
            if (start[0] >= 0 && t == start[0] + 16L) {
                helper.m_246336_(allay.getCatch().m_41619_(), "the catch is still drawn in its arms");
                helper.m_246336_(allay.getBobber().isEmpty(), "the line's still out");
                helper.m_246336_(hasCatch(allay), "the catch was lost");
                helper.m_177412_();
            }
            if (t == 2380) helper.m_177284_("no bite: bobber " + allay.getBobber());
        });
    }

    /** Records each new kind of story the Miner is in, in order. */
    private static List<String> noteMinerStories(GameTestHelper helper, AbstractModAllay allay) {
        // The list keeps filling on later ticks; the returned reference is what the success checks
        // read.
        List<String> stories = new ArrayList<>();
        String[] last = {null};
        helper.m_177423_(() -> {
            String story = minerStoryKind(allay.getJob(MinerJob.class).story());
            // Repeats on consecutive ticks are recorded once. A null story resets last, so the
            // same kind after a gap is recorded again.
            if (story != null && !story.equals(last[0])) stories.add(story);
            last[0] = story;
        });
        return stories;
    }

    /** The kind of a story: its up and down variants are one, every finish is "finish" and every
     * done is "done". */
    private static String minerStoryKind(String story) {
        if (story == null) return null;
        // For example, "mine_spot_up" and "mine_spot_down" both become "spot".
        String base = story.replace("_up", "").replace("_down", "");
        // Finish names are matched after up/down is stripped, done names on the raw story, so this
        // order matters.
        if (Arrays.asList(MinerJob.FINISH_ANIMS).contains(base)) return "finish";
        if (Arrays.asList(MinerJob.DONE_ANIMS).contains(story)) return "done";
        return base.replace("mine_", "");
    }

    /** A Miner at an iron ore goes spot, start, finish, done; the ore breaks in its finish and
     * flies to its hands, and the iron ends up somewhere. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_lineup")
    public static void minerOreHasItsLineUpAndAFinish(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        MinerJob job = allay.getJob(MinerJob.class);
        List<String> stories = noteMinerStories(helper, allay);

        BlockPos ore = new BlockPos(11, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_); // iron ore
        boolean[] gone = {false};
        boolean[] flew = {false};
        helper.m_177423_(() -> {
            boolean there = helper.m_177232_(ore).m_60713_(Blocks.f_49996_);
            if (!there && !gone[0]) {
                gone[0] = true;
                // The ore must break during the finish on this very ore.
                if (!helper.m_177449_(ore).equals(job.finishingOre()))
                    helper.m_177284_("the ore broke outside its finish (story: " + job.story() + ")");
            }
            // Only ticks after the break and still within the finish count toward the ore flying
            // to its hands.
            if (gone[0] && job.finishingOre() != null) flew[0] |= !allay.getCatch().m_41619_();
        });

        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, ore); // the ore is mined
            helper.m_246336_(stories.equals(List.of("spot", "start", "finish", "done")),
                    "its stories: " + stories);
            helper.m_246336_(job.story() == null, "still in its story: " + job.story());
            helper.m_246336_(flew[0], "the mined ore never flew to its hands");
            // The iron may still be carried, stored, or already handed to the player, so any of
            // the three places passes.
            helper.m_246336_(allay.getJobLoad().m_150930_(Items.f_151050_)
                            || inventoryHas(allay, Items.f_151050_)
                            || player.m_150109_().m_18947_(Items.f_151050_) > 0,
                    "the iron's lost");
        });
    }

    /** Someone else takes the ore as its finish begins: the finish ends and no iron appears. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_taken")
    public static void minerOreTakenMidFinish(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        MinerJob job = allay.getJob(MinerJob.class);

        BlockPos ore = new BlockPos(11, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_);
        boolean[] taken = {false}, byItself = {false};
        helper.m_177423_(() -> {
            // This acts once, on the first tick a finish is under way.
            if (taken[0] || job.finishingOre() == null) return;
            if (helper.m_177232_(ore).m_60713_(Blocks.f_49996_)) {
                taken[0] = true;
                // The ore is removed on the same tick the finish begins, before the finish can
                // break it.
                helper.m_177245_(ore, Blocks.f_50016_); // someone else's pickaxe, same tick
            } else {
                // The ore was already gone on the finish's first tick, so the finish broke it
                // straight away.
                byItself[0] = true;
            }
        });

        helper.m_177361_(() -> {
            helper.m_246336_(!byItself[0], "its finish broke the ore before a tick went by");
            helper.m_246336_(taken[0], "it never got to its finish");
            helper.m_246336_(job.story() == null, "still in its story: " + job.story());
            helper.m_246336_(allay.getCatch().m_41619_(), "something's still drawn flying to its hands");
            helper.m_246336_(!allay.getJobLoad().m_150930_(Items.f_151050_)
                            && !inventoryHas(allay, Items.f_151050_)
                            && player.m_150109_().m_18947_(Items.f_151050_) == 0,
                    "it got iron from an ore that was taken away");
        });
    }

    /** A job change mid-finish ends the finish, but the mined iron isn't lost. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_finish_cut")
    public static void minerStopsItsFinishIfItsJobChanges(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        MinerJob job = allay.getJob(MinerJob.class);

        BlockPos ore = new BlockPos(11, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_);
        boolean[] changed = {false};
        helper.m_177423_(() -> {
            if (changed[0] || job.finishingOre() == null) return;
            // The job changes on the first tick the ore is gone while the finish is still set.
            if (!helper.m_177232_(ore).m_60713_(Blocks.f_49996_)) {
                changed[0] = true;
                allay.chooseJob("collector", player);
            }
        });

        helper.m_177361_(() -> {
            helper.m_246336_(changed[0], "it hasn't got to its finish yet");
            helper.m_246336_(job.story() == null, "still in its finish: " + job.story());
            helper.m_246336_(allay.getCatch().m_41619_(), "the ore's still drawn flying to its hands");
            helper.m_246336_(allay.getJobLoad().m_150930_(Items.f_151050_)
                            || inventoryHas(allay, Items.f_151050_)
                            || player.m_150109_().m_18947_(Items.f_151050_) > 0,
                    "the iron's lost");
        });
    }

    /** At a two-ore vein of a rare ore it marvels only at the first one. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_rare")
    public static void minerMarvelsOnlyAtARareVeinsFirstOre(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        List<String> stories = noteMinerStories(helper, allay);

        BlockPos first = new BlockPos(12, 1, 10);
        BlockPos second = new BlockPos(13, 1, 10);
        helper.m_177245_(first, Blocks.f_50089_);  // diamond ore
        helper.m_177245_(second, Blocks.f_50089_);
        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, first);
            helper.m_177208_(Blocks.f_50016_, second);
            // The marvel ("wow") comes only between the first ore's start and the second start;
            // the second ore goes straight to its start.
            helper.m_246336_(stories.equals(
                            List.of("spot", "start", "wow", "start", "finish", "done")),
                    "its stories: " + stories);
        });
    }

    /** Ore in the floor of a common vein: it swings down at it, from close enough for the stroke
     * to land. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_common")
    public static void minerSwingsFromBesideACommonVein(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        List<String> stories = noteMinerStories(helper, allay);

        BlockPos ore = new BlockPos(11, 1, 10);
        helper.m_177245_(ore, Blocks.f_49996_);
        boolean[] swungDown = {false};
        double[] farthest = {0.0};
        helper.m_177423_(() -> {
            if (allay.isSwingingPick() && helper.m_177232_(ore).m_60713_(Blocks.f_49996_)) {
                // Action 2 is the downward stroke, as minerAimsItsStrokes checks.
                swungDown[0] |= allay.getMineAction() == 2;
                // Distance from its middle to the ore's center.
                Vec3 middle = allay.m_20182_().m_82520_(0.0, allay.m_20206_() / 2.0, 0.0);
                farthest[0] = Math.max(farthest[0], middle.m_82554_(helper.m_177227_(Vec3.m_82512_(ore))));
            }
        });

        helper.m_177361_(() -> {
            helper.m_177208_(Blocks.f_50016_, ore);
            helper.m_246336_(stories.equals(List.of("spot", "start", "finish", "done")),
                    "its stories: " + stories);
            helper.m_246336_(swungDown[0], "it never swung down at ore in the floor");
            // Farther than 1.6 blocks from the ore's center, the stroke wouldn't reach the ore.
            helper.m_246336_(farthest[0] <= 1.6, "it swung from " + farthest[0] + " away: its stroke wouldn't land");
        });
    }

    /** Each stroke is aimed by where the block lies: beside, over or under it. */
    @GameTest(template = "platform")
    public static void minerAimsItsStrokes(GameTestHelper helper) {
        // aimAt returns 0 for level, 1 for up and 2 for down.
        helper.m_246336_(MinerJob.aimAt(0.0, 1.0) == 0, "beside it: not level");
        helper.m_246336_(MinerJob.aimAt(1.0, 0.0) == 1, "over it: not up");
        helper.m_246336_(MinerJob.aimAt(-1.0, 0.0) == 2, "under it: not down");
        helper.m_177412_();
    }

    /** A job change while it marvels ends the marvel, and the diamond isn't lost. */
    @GameTest(template = "platform", timeoutTicks = 1200, batch = "miner_stories_cut")
    public static void minerStopsMarvellingIfItsJobChanges(GameTestHelper helper) {
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, false);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42385_));
        MinerJob job = allay.getJob(MinerJob.class);

        BlockPos ore = new BlockPos(12, 1, 10);
        helper.m_177245_(ore, Blocks.f_50089_);
        boolean[] changed = {false};
        helper.m_177423_(() -> {
            if (changed[0]) return;
            // The raw story name is checked here; noteMinerStories would record it as "wow".
            if ("mine_wow".equals(job.story())) {
                changed[0] = true;
                allay.chooseJob("collector", player);
            }
        });

        helper.m_177361_(() -> {
            helper.m_246336_(changed[0], "it hasn't marvelled yet");
            helper.m_246336_(job.story() == null, "still marvelling: " + job.story());
            helper.m_246336_(allay.getJobLoad().m_150930_(Items.f_42415_)
                            || inventoryHas(allay, Items.f_42415_)
                            || player.m_150109_().m_18947_(Items.f_42415_) > 0,
                    "the diamond's lost");
        });
    }
}
