package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.colony.AllayMaps;
import com.renronix.allayfolks.colony.MapSurface;
import com.renronix.allayfolks.colony.TripPath;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.LumberjackJob;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.registry.ModEntityTypes;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("allayfolks")
@PrefixGameTestTemplate(false)
public final class AllayGameTests {
    /** Relative spawn position for a test's allay. */
    private static final BlockPos ALLAY = new BlockPos(8, 2, 6);

    // --- the map --------------------------------------------------------

    @GameTest(template = "platform")
    public static void mapNotesTheRealSurface(GameTestHelper helper) {
        BlockPos at = helper.m_177449_(new BlockPos(4, 1, 4));
        // Leaves twelve blocks below the top of the world, high above the platform.
        int high = helper.m_177100_().m_151558_() - 12 - at.m_123342_();
        // The leaves go at the top of the world minus 12, far above anything else in the column.
        helper.m_177100_().m_46597_(at.m_6630_(high), Blocks.f_50050_.m_49966_());

        MapSurface surface = new MapSurface();
        LevelChunk chunk = helper.m_177100_().m_46745_(at);
        surface.note("test", chunk);

        // Rounds down to a multiple of 4 and adds 2, so x = 13 gives 14. The leaves are placed at
        // this column and the colour is read back from the same column.
        int x = (at.m_123341_() & ~0x3) + 2;
        // Same rounding as x: z = 9 gives 10.
        int z = (at.m_123343_() & ~0x3) + 2;
        helper.m_177100_().m_46597_(new BlockPos(x, at.m_123342_() + high + 1, z),
                Blocks.f_50050_.m_49966_());
        // The leaves placed above change the column, and the checks that follow rely on this
        // second note picking that change up.
        surface.note("test", chunk);
        helper.m_246336_(surface.colourAt("test", x, z) == MapColor.f_283915_.f_283805_,
                "leaves on top aren't a plant on the map");
        // A key that was never noted has to read 0, not the colour noted under "test".
        helper.m_246336_(surface.colourAt("elsewhere", x, z) == 0, "a chunk never noted has a colour");

        // Four blocks over, staying inside the same chunk.
        int bx = x + 4 < (at.m_123341_() & ~0xF) + 16 ? x + 4 : x - 4;
        int top = at.m_123342_() + high + 2;
        helper.m_177100_().m_7731_(new BlockPos(bx, top, z),
                Blocks.f_50599_.m_49966_(), 2);
        helper.m_177100_().m_7731_(new BlockPos(bx, top + 1, z),
                Blocks.f_50571_.m_49966_(), 2);
        // Steps four blocks along z only while that stays below the chunk's far edge, (z & ~0xF) +
        // 16. Otherwise it steps back: z = 30 gives 26, because 34 would leave the chunk that
        // starts at 16.
        int gz = z + 4 < (at.m_123343_() & ~0xF) + 16 ? z + 4 : z - 4;
        helper.m_177100_().m_7731_(new BlockPos(x, top, gz),
                Blocks.f_50440_.m_49966_(), 2);
        helper.m_177100_().m_7731_(new BlockPos(x, top + 1, gz),
                Blocks.f_50034_.m_49966_(), 2);

        surface.note("test", chunk);
        helper.m_246336_(surface.colourAt("test", bx, z) == MapColor.f_283915_.f_283805_,
                "bamboo shows its ground");
        helper.m_246336_(surface.colourAt("test", x, gz) == MapColor.f_283824_.f_283805_,
                "grass on the ground shows as a plant");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void mappingTripFliesItsArea(GameTestHelper helper) {
        // The corners 0 and 63 span 64 units, which the check below counts as 1024 blocks (64 ×
        // 16). Lanes of 384 need ceil(1024 / 384) = 3 to cover it, since two lanes reach only 768.
        TripPath path = new TripPath(new int[]{0, 0, 63, 63},
                new double[]{-500, -500}, new double[]{-400, -400}, 384);
        helper.m_246336_(path.lanes() == 3, "a 1024-block area isn't 3 lanes of 384: " + path.lanes());

        double[] start = path.at(0);
        double[] end = path.at(1);
        helper.m_246336_(start[0] == -500 && start[1] == -500 && end[0] == -400 && end[1] == -400,
                "it doesn't leave from where it was or end home");

        // Just after leaving, it has seen none of its area.
        helper.m_246336_(path.seen(0.01).isEmpty(), "it sees its area before it's there");

        // Halfway it has seen some of it, and at the end all three lanes.
        List<double[]> half = path.seen(0.5);
        helper.m_277053_(half.isEmpty(), "halfway, it has seen none of its area");
        List<double[]> all = path.seen(1);
        // The third lane's fourth value has to reach 1024, the far edge of the area, or the last
        // lane stopped short.
        helper.m_246336_(all.size() == 3 && all.get(2)[3] == 1024, "at the end it hasn't seen its whole area");
        helper.m_177412_();
    }

    @GameTest(template = "platform")
    public static void sharedMapsShareWhatsDiscovered(GameTestHelper helper) {
        AllayMaps maps = new AllayMaps();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        maps.discover(a, "test", 0, 0, 0, 0);
        maps.discover(b, "test", 5, 5, 5, 5);

        helper.m_246336_(maps.share(a, b), "b can't share a's map");
        helper.m_246336_(maps.isDiscovered(b, "test", 0, 0)
                && maps.isDiscovered(a, "test", 5, 5), "the shared map isn't both of theirs");

        // Discovery goes both ways after the share.
        maps.discover(b, "test", 9, 9, 9, 9);
        // Discovered by b after the share, so it must already show for a.
        helper.m_246336_(maps.isDiscovered(a, "test", 9, 9), "what b discovers doesn't show for a");

        // Going its own way leaves b with what it knew, not a's map.
        maps.leave(b);
        // Discovered only by a after b has left, so it must not show up for b.
        maps.discover(a, "test", 12, 12, 12, 12);
        helper.m_246336_(maps.isDiscovered(b, "test", 9, 9)
                && !maps.isDiscovered(b, "test", 12, 12), "b didn't keep a copy, or still shares");
        // Once b has left, a is on its own and is expected to have no shared map left at all.
        helper.m_246336_(maps.sharedMap(a) == null, "a alone still shares a map");
        helper.m_177412_();
    }

    // --- messages -------------------------------------------------------

    @GameTest(template = "platform")
    public static void messagesStayAsLongAsTheyTakeToRead(GameTestHelper helper) {
        // A long message stays up longer than a short one.
        long shortOne = ActionBar.readingMillisFor(Component.m_237113_("Hi!"));
        long longOne = ActionBar.readingMillisFor(Component.m_237113_(
                "I couldn't find any ore around here - shall we try somewhere deeper? "
                        + "I'll keep looking for a bit."));
        // Over these two messages the reading time has to grow by more than 4000 ms.
        helper.m_246336_(longOne > shortOne + 4000L,
                "a long message doesn't stay longer: " + shortOne + " / " + longOne);

        // And no message outstays the ceiling.
        helper.m_246336_(ActionBar.readingMillisFor(Component.m_237113_("x".repeat(2000))) <= 15_000L,
                "a huge message stays up forever");
        helper.m_177412_();
    }

    // --- cartographer ---------------------------------------------------

    @GameTest(template = "platform")
    public static void walkingMapsWhatYouSee(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AllayMaps maps = AllayMaps.get(helper.m_177100_().m_7654_());
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        // Wait for the edge of what it sees to be on the map, then check that
        // nothing far past it is.
        int r = AllayMaps.walkRadius(player);
        ChunkPos c = player.m_146902_();
        // The edge check is first so the far check only runs after the map has caught up. Run on
        // its own, the far check would pass before any mapping happened.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(
                        maps.isDiscovered(player.m_20148_(), dimension, c.f_45578_ + r, c.f_45579_ - r),
                        "the edge of what you see isn't on your map"))
                .m_177562_(() -> helper.m_277053_(
                        maps.isDiscovered(player.m_20148_(), dimension, c.f_45578_ + r + 40, c.f_45579_),
                        "past what you see is on your map"))
                .m_177543_();
    }

    @GameTest(template = "platform")
    public static void cartographerLetsGoOfItsWorkChest(GameTestHelper helper) {
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);

        // Give it a work chest, then the item that makes it a cartographer.
        helper.m_177245_(new BlockPos(12, 1, 3), Blocks.f_50087_);
        BlockPos chest = helper.m_177449_(new BlockPos(12, 1, 3));
        // The chest position is stored in the allay's data as an absolute position, not one
        // relative to the test.
        edit(allay, tag -> tag.m_128365_("WorkChest", NbtUtils.m_129224_(chest)));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_151059_));

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_("cartographer".equals(allay.getShownJob()),
                        "not a cartographer yet"))
                .m_177552_(() -> helper.m_246336_(allay.getWorkChest() == null,
                        "a cartographer keeps a work chest"))
                .m_177543_();
    }

    // --- lumberjack -------------------------------------------------------
    //
    // The lumberjack is judged by what it did in the world: logs in its
    // inventory, and its axe swinging.

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void lumberjackFillsItsChest(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));

        // A small tree built by hand: three logs on dirt, leaves around the top log.
        BlockPos base = new BlockPos(11, 0, 11);
        helper.m_177245_(base, Blocks.f_50493_);
        for (int y = 1; y <= 3; y++) helper.m_177245_(base.m_6630_(y), Blocks.f_49999_);
        // Leaves fill the 3x3 square on both the top log's layer and the layer above it. The top
        // log's own place is skipped so it isn't replaced.
        for (BlockPos leaf : BlockPos.m_121940_(base.m_7918_(-1, 3, -1), base.m_7918_(1, 4, 1))) {
            if (leaf.m_123341_() == base.m_123341_() && leaf.m_123343_() == base.m_123343_()
                    && leaf.m_123342_() == base.m_123342_() + 3) continue;
            helper.m_177252_(leaf, Blocks.f_50050_.m_49966_()
                    .m_61124_(LeavesBlock.f_54418_, 1));
        }

        helper.m_177361_(() -> helper.m_246336_(
                inventoryHas(allay, Items.f_41837_), "no logs in its inventory yet"));
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void lumberjackSwingsItsAxe(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42386_));

        // The same small tree; this time it only has to be seen chopping.
        BlockPos base = new BlockPos(11, 0, 11);
        helper.m_177245_(base, Blocks.f_50493_);
        for (int y = 1; y <= 3; y++) helper.m_177245_(base.m_6630_(y), Blocks.f_49999_);
        for (BlockPos leaf : BlockPos.m_121940_(base.m_7918_(-1, 3, -1), base.m_7918_(1, 4, 1))) {
            if (leaf.m_123341_() == base.m_123341_() && leaf.m_123343_() == base.m_123343_()
                    && leaf.m_123342_() == base.m_123342_() + 3) continue;
            helper.m_177252_(leaf, Blocks.f_50050_.m_49966_()
                    .m_61124_(LeavesBlock.f_54418_, 1));
        }

        helper.m_177361_(() -> helper.m_246336_(allay.isChopping(), "it isn't swinging its axe"));
    }

    @GameTest(template = "platform", batch = "lumberjack_story", timeoutTicks = 2400)
    public static void lumberjackTellsEachLogsStory(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        BlockPos ground = new BlockPos(11, 1, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        LumberjackJob job = allay.getJob(LumberjackJob.class);

        // Watch its story every tick, noting each new kind once, and check that
        // the cut log stays counted through its finish.
        List<String> seen = new ArrayList<>();
        // A one-element array, because the per-tick lambda can't assign a local. -1 means no
        // finish has started yet.
        int[] logsAtFinish = {-1};
        helper.m_177423_(() -> {
            String story = job.story();
            // "finish" carries a tick count, so count all of it as one beat.
            String kind = story.startsWith("finish") ? "finish" : story;
            // Only back-to-back repeats collapse into one entry, so each log adds its own start,
            // chop and finish. An empty story, which means no story is running, is never recorded.
            if (!kind.isEmpty() && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(kind))) {
                seen.add(kind);
            }
            int held = countLogs(allay);
            // Every log's finish begins at "finish 0", so this count is overwritten once per log.
            if (story.equals("finish 0")) {
                logsAtFinish[0] = held;
            } else if (story.startsWith("finish ")) {
                // Between its first tick and the log's leaving, the finish keeps
                // the log count it started with.
                int t = Integer.parseInt(story.substring(7));
                // Only ticks strictly between 0 and GONE_TICKS[0] are held to the count taken at
                // "finish 0". Tick 0 sets that count, and from GONE_TICKS[0] on the count may
                // change.
                if (t > 0 && t < LumberjackJob.GONE_TICKS[0] && held != logsAtFinish[0]) {
                    helper.m_177284_("the log was its own " + t + " ticks into its finish");
                }
            }
            // The sapling only lands once the planting is over.
            if (kind.equals("plant")
                    && helper.m_177232_(ground.m_7494_()).m_60713_(Blocks.f_50746_)) {
                helper.m_177284_("the sapling was there before its planting was over");
            }
        });
        helper.m_177361_(() -> {
            helper.m_177271_(ground.m_7494_(), block -> block == Blocks.f_50746_,
                    "no sapling on its stump yet");
            helper.m_246336_(job.story().isEmpty(), "still in its story: " + job.story());
            // Logs are counted in its backpack and in what its jobs carry.
            helper.m_246336_(countLogs(allay) == 3, "it has " + countLogs(allay) + " logs, not 3");
            // Once per log, back to back, then the planting.
            String order = String.join(",", seen);
            // Exactly three logs, each start, chop, finish back to back, then one planting. Any
            // interleaving fails.
            helper.m_246336_(order.equals("start,chop,finish,start,chop,finish,start,chop,finish,plant"),
                    "its stories went " + order);
        });
    }

    @GameTest(template = "platform", batch = "lumberjack_story_axe", timeoutTicks = 2400)
    public static void lumberjackAxeTakenMidFinishKeepsTheLog(GameTestHelper helper) {
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        BlockPos ground = new BlockPos(11, 1, 11);
        littleTree(helper, ground, Blocks.f_50493_);
        LumberjackJob job = allay.getJob(LumberjackJob.class);

        boolean[] taken = {false};
        int[] finishes = {0};
        helper.m_177423_(() -> {
            // Counts each finish as it starts, so finishes reaches 3 on the third log.
            if (job.story().equals("finish 0")) finishes[0]++;
            // A few ticks into the third log's finish, while the cut log is in
            // its arms, take its axe and empty its backpack.
            if (taken[0] || finishes[0] != 3
                    || !job.story().equals("finish " + (LumberjackJob.CRACK_TICKS + 4))) return;
            taken[0] = true;
            helper.m_246336_(!allay.getCatch().m_41619_(), "the cut log isn't in its arms");
            // With the axe, the hand item and the backpack all emptied, a final count of 1 can
            // only come from the log already cut.
            allay.setWorkTool(ItemStack.f_41583_);
            allay.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            allay.getBackpack().m_19195_();
        });

        // The cut log still ends up its own, and the stump is planted.
        helper.m_177361_(() -> {
            helper.m_246336_(taken[0], "it never got to a finish");
            helper.m_246336_(job.story().isEmpty(), "still in its story: " + job.story());
            helper.m_246336_(allay.getCatch().m_41619_(), "the log is still drawn in its arms");
            // Only the log that was in its arms when the backpack was emptied can make up this 1.
            helper.m_246336_(countLogs(allay) == 1, "it has " + countLogs(allay)
                    + " logs, not 1 (its backpack was emptied before the cut one landed)");
            helper.m_177271_(ground.m_7494_(), block -> block == Blocks.f_50746_,
                    "its stump wasn't planted");
        });
    }

    /**
     * Logs count both in the backpack and in whatever each job is carrying at the moment. A log
     * held by a job in mid-work is still one of its own.
     */
    private static int countLogs(AbstractModAllay allay) {
        int n = 0;
        for (int i = 0; i < allay.getBackpack().m_6643_(); i++) {
            if (allay.getBackpack().m_8020_(i).m_150930_(Items.f_41837_)) {
                n += allay.getBackpack().m_8020_(i).m_41613_();
            }
        }
        for (ItemStack load : allay.jobs().stream()
                .flatMap(j -> j.carriedNow().stream()).toList()) {
            if (load.m_150930_(Items.f_41837_)) n += load.m_41613_();
        }
        return n;
    }

    @GameTest(template = "platform", batch = "lumberjack_rooted", timeoutTicks = 8000)
    public static void lumberjackFellsRootedTrees(GameTestHelper helper) {
        // A tree with roots around and under its trunk, and one root sealed in
        // the ground that has to go without the ground above it being dug up.
        setDay(helper);
        keepAreaRunning(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));
        placeWorkChest(helper, allay, new BlockPos(8, 1, 2));

        // Level dirt ground.
        for (BlockPos ground : BlockPos.m_121940_(new BlockPos(9, 0, 9), new BlockPos(13, 2, 13))) {
            helper.m_177245_(ground, Blocks.f_50493_);
        }
        // Roots on each face of a 2x2 trunk, one of them running down into the ground.
        BlockPos[] rooted = new BlockPos[] {
                new BlockPos(9, 3, 10), new BlockPos(9, 3, 11),   // -x face
                new BlockPos(12, 3, 10), new BlockPos(12, 3, 11), // +x face
                new BlockPos(10, 3, 9), new BlockPos(11, 3, 9),   // -z face
                new BlockPos(11, 3, 12), new BlockPos(10, 3, 12), // +z face
                new BlockPos(10, 2, 12), new BlockPos(10, 1, 12), // down under the +z root
        };
        // Placed after the dirt fill, so the two roots under (10, 3, 12) replace ground blocks
        // instead of being overwritten by them.
        for (BlockPos root : rooted) helper.m_177245_(root, Blocks.f_49999_);
        // The 2x2 trunk.
        for (BlockPos trunk : BlockPos.m_121940_(new BlockPos(10, 3, 10), new BlockPos(11, 6, 11))) {
            helper.m_177245_(trunk, Blocks.f_49999_);
        }
        helper.m_177245_(new BlockPos(12, 3, 12), Blocks.f_50001_);

        // A root sealed in the ground, with dirt above it and beside it.
        BlockPos sealed = new BlockPos(12, 2, 9);
        // Overwrites a dirt block of the fill, so the root is surrounded by ground.
        helper.m_177245_(sealed, Blocks.f_49999_);
        // The fill stops at y = 2, so the dirt directly above the sealed root at y = 3 has to be
        // placed here.
        helper.m_177245_(sealed.m_7494_(), Blocks.f_50493_);
        helper.m_177245_(sealed.m_122012_(), Blocks.f_50493_);
        // One layer of leaves just above the trunk's top, y = 7, across the whole 4x4 square.
        for (BlockPos leaf : BlockPos.m_121940_(new BlockPos(9, 7, 9), new BlockPos(12, 7, 12))) {
            helper.m_177252_(leaf, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1));
        }

        // The sealed root's place ends up dirt, and the dirt above it stays.
        helper.m_177361_(() -> helper.m_246336_(
                helper.m_177232_(sealed).m_60713_(Blocks.f_50493_)
                        && helper.m_177232_(sealed.m_7494_()).m_60713_(Blocks.f_50493_),
                "the sealed root is still there, it left a hole, or it dug up the ground"));
    }

    /**
     * Soil at ground, three logs above it, and leaves over the top two layers (3 × 2 × 3 = 18
     * places). The one place taken by the top log is left out, which leaves 17 leaves.
     */
    private static void littleTree(GameTestHelper helper, BlockPos ground, Block soil) {
        helper.m_177245_(ground, soil);
        for (int y = 1; y <= 3; y++) helper.m_177245_(ground.m_6630_(y), Blocks.f_49999_);
        for (BlockPos leaf : BlockPos.m_121940_(ground.m_7918_(-1, 3, -1), ground.m_7918_(1, 4, 1))) {
            if (leaf.equals(ground.m_6630_(3))) continue;
            helper.m_177252_(leaf, Blocks.f_50050_.m_49966_().m_61124_(LeavesBlock.f_54418_, 1));
        }
    }

    @GameTest(template = "platform", timeoutTicks = 1600)
    public static void enderLumberjackPutsItsPearlAway(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        encase(helper);
        AbstractModAllay allay = helper.m_177176_(ModEntityTypes.ALLAY_ENDER.get(), ALLAY);
        allay.skipSpawnAnimation();
        BlockPos door = placeDoor(helper);
        edit(allay, tag -> {
            tag.m_128362_("Owner", player.m_20148_());
            tag.m_128379_("OrderedToStay", true);
            // The door placed above is its home. Ordered to stay, it works from there.
            tag.m_128365_("HomePos", NbtUtils.m_129224_(door));
        });
        allay.chooseJob("lumberjack", player);
        // The axe starts in the backpack and the pearl in the hand. The checks expect it to swap
        // to the axe to chop and still have the pearl afterwards.
        allay.getBackpack().m_19173_(new ItemStack(Items.f_42386_));
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42584_));

        // The same small tree; its axe is in its backpack and its pearl in hand.
        littleTree(helper, new BlockPos(11, 0, 11), Blocks.f_50493_);

        // Watched over the whole run: whether it ever swings its axe.
        boolean[] swung = {false};
        // Kept true once it has swung on any tick, so a swing that has already ended still counts
        // at the end.
        helper.m_177423_(() -> swung[0] |= allay.isChopping());
        helper.m_177361_(() -> {
            helper.m_246336_(inventoryHas(allay, Items.f_41837_),
                    "no logs yet (holding " + held(allay) + ")");
            helper.m_246336_(swung[0], "it chopped without its axe in hand");
            helper.m_246336_(inventoryHas(allay, Items.f_42584_), "its pearl is gone");
        });
    }

    /** Two trees joined at the top come down one after the other, not a bit of each. */
    @GameTest(template = "platform", timeoutTicks = 3000)
    public static void lumberjackFellsTouchingTreesOneByOne(GameTestHelper helper) {
        setDay(helper);
        ServerPlayer player = player(helper);
        AbstractModAllay allay = pet(helper, player, true);
        allay.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42391_));

        littleTree(helper, new BlockPos(9, 0, 11), Blocks.f_50493_);
        littleTree(helper, new BlockPos(12, 0, 11), Blocks.f_50493_);
        // Join the two trees with logs across the top.
        helper.m_177245_(new BlockPos(10, 4, 11), Blocks.f_49999_);
        helper.m_177245_(new BlockPos(11, 4, 11), Blocks.f_49999_);

        // Each tree's logs include the joining log on its own side, so cutting across the join
        // counts against both trees.
        List<BlockPos> first = List.of(new BlockPos(9, 1, 11), new BlockPos(9, 2, 11),
                new BlockPos(9, 3, 11), new BlockPos(10, 4, 11));
        List<BlockPos> second = List.of(new BlockPos(12, 1, 11), new BlockPos(12, 2, 11),
                new BlockPos(12, 3, 11), new BlockPos(11, 4, 11));
        ToIntFunction<List<BlockPos>> standing = logs -> (int) logs.stream()
                .filter(pos -> helper.m_177232_(pos).m_60713_(Blocks.f_49999_)).count();

        // Each tick, note whether both trees are partly cut at once.
        boolean[] mixed = {false};
        helper.m_177423_(() -> {
            int a = standing.applyAsInt(first);
            int b = standing.applyAsInt(second);
            // Counts only when both trees are partly down at the same tick. A tree still whole or
            // fully felled doesn't count.
            mixed[0] |= a > 0 && a < first.size() && b > 0 && b < second.size();
        });
        helper.m_177361_(() -> {
            // Fails if any single tick ever saw both trees partly cut.
            helper.m_277053_(mixed[0], "it cut a bit of each tree");
            helper.m_246336_(standing.applyAsInt(first) + standing.applyAsInt(second) == 0,
                    "not both down yet");
        });
    }

}
