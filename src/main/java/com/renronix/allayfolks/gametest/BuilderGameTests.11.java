package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.block.BuilderCrateBlockEntity;
import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * Game tests for the builder job's toolbox, crate and moments; each test runs in its own batch.
 */
public final class BuilderGameTests {

    /**
     * The builder sets a toolbox down beside its crate, borrows the pickaxe from it to dig out a
     * block in the way and puts it back once the shed is built.
     */
    @GameTest(template = "platform", batch = "builder_toolbox", timeoutTicks = 2400)
    public static void builderBorrowsFromItsToolbox(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        // A one-element array, so the call it is passed to can fill it in and the success check
        // can read it later as chest[0] from inside a lambda.
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest,
                new ItemStack(Items.OAK_PLANKS, 11),
                new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND),
                new ItemStack(Items.OAK_STAIRS));

        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // The toolbox stands near the crate, outside the building.
        BlockPos crate = job.cratePos();
        BlockPos box = job.toolboxPos();
        BoundingBox site = at.box(job.blueprint(level).size());
        // The box must be within 2 blocks of the crate by Manhattan distance and outside the
        // shed's bounds.
        check(isToolbox(level, box) && box.distManhattan(crate) <= 2 && !site.isInside(box),
                "no toolbox beside the crate: crate " + crate + ", toolbox " + box);
        BuilderToolboxBlockEntity toolbox = job.toolboxIn(level);
        // The toolbox takes tools, not building blocks.
        check(toolbox.putIn(new ItemStack(Items.OAK_PLANKS)).is(Items.OAK_PLANKS)
                && !toolbox.canPlaceItem(0, new ItemStack(Items.OAK_PLANKS)),
                "the toolbox took planks");
        // An empty return means the whole pickaxe went in.
        check(toolbox.putIn(new ItemStack(Items.WOODEN_PICKAXE)).isEmpty(),
                "the toolbox didn't take a pickaxe");

        // A block in the way, to be dug out with the pickaxe.
        BlockPos rock = at.world(new BlockPos(1, 1, 2));
        level.setBlockAndUpdate(rock, Blocks.COBBLESTONE.defaultBlockState());
        // Flags latch true on any single tick and are never reset, so a brief borrow still counts.
        boolean[] sawTheBlock = new boolean[1];
        boolean[] tookThePick = new boolean[1];
        helper.onEachTick(() -> {
            // The next block may be null; only a next block inside the site counts.
            BlockPos next = BuilderPayloads.state(level, job).next();
            if (next != null && site.isInside(next)) {
                sawTheBlock[0] = true;
            }
            if (!job.borrowedForTests().isEmpty()) {
                tookThePick[0] = true;
            }
        });

        // Rerun each tick until every check passes or the 2400-tick timeout fails the test.
        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + "; " + job.describeForTests() + ", backpack " + home.getBackpack());
            // The rock must be gone and the cobblestone kept, not destroyed.
            check(level.getBlockState(rock).isAir()
                    && kept(level, home, chest[0], Items.COBBLESTONE),
                    "the cobblestone wasn't dug out with the pickaxe: "
                            + level.getBlockState(rock));
            check(tookThePick[0], "it never took the pickaxe from its toolbox: "
                    + job.describeForTests() + ", toolbox " + inToolbox(level, box, Items.WOODEN_PICKAXE)
                    + ", hand " + home.getMainHandItem() + ", backpack " + home.getBackpack());
            // Once built, the pickaxe is back in the toolbox and the box is left for the player.
            check(isToolbox(level, box) && inToolbox(level, box, Items.WOODEN_PICKAXE) == 1
                            && home.getBackpack().countItem(Items.WOODEN_PICKAXE) == 0
                            && !home.getMainHandItem().is(Items.WOODEN_PICKAXE)
                            && job.borrowedForTests().isEmpty(),
                    "built: the pickaxe isn't back in the toolbox (box there "
                            + isToolbox(level, box) + ", backpack " + home.getBackpack() + ")");
            check(((BuilderToolboxBlockEntity) level.getBlockEntity(box)).isLeftBehind(),
                    "built: the toolbox isn't left for the player");
            check(sawTheBlock[0], "the ghost was never told the next block");
        });
    }

    /**
     * The toolbox through a rejoin, a cancelled job, emptying, breaking, moving the shed and a
     * job change.
     */
    @GameTest(template = "platform", batch = "builder_toolbox2", timeoutTicks = 600)
    public static void builderToolboxWeirdOrders(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos box = job.toolboxPos();
        check(isToolbox(level, box), "no toolbox");

        // Saved and loaded into a fresh allay, the job still knows its toolbox.
        CompoundTag saved = EntityNbt.saveWithoutId(home);
        // The fresh allay would otherwise load home's UUID while home is still in the level;
        // without it, only the job data is carried over.
        saved.remove("UUID");
        AbstractModAllay rejoined = AllayGameTests.allay(helper);
        EntityNbt.load(rejoined, saved);
        check(box.equals(rejoined.getJob(BuilderJob.class).toolboxPos()),
                "after a rejoin its toolbox is " + rejoined.getJob(BuilderJob.class).toolboxPos());
        // Removed once checked, so only home works the job for the rest of the test.
        rejoined.discard();

        // Cancelled, the borrowed shovel goes back into the box and the box is left behind.
        job.borrowedForTests().add(Items.STONE_SHOVEL);
        home.getBackpack().setItem(3, new ItemStack(Items.STONE_SHOVEL));
        job.unplace();
        // Unplacing clears the toolbox position, returns the borrowed shovel to the box and leaves
        // the box for the player.
        check(job.toolboxPos() == null
                        && inToolbox(level, box, Items.STONE_SHOVEL) == 1
                        && home.getBackpack().countItem(Items.STONE_SHOVEL) == 0
                        && ((BuilderToolboxBlockEntity) level.getBlockEntity(box)).isLeftBehind(),
                "cancelled: shovel in box " + inToolbox(level, box, Items.STONE_SHOVEL)
                        + ", in backpack " + home.getBackpack().countItem(Items.STONE_SHOVEL));

        // Holds the toolbox position after the move, for the later sequence steps.
        BlockPos[] seq = new BlockPos[1];
        helper.startSequence()
                // Left behind with a tool in it, the old toolbox stays.
                .thenIdle(45)
                .thenExecute(() -> {
                    // The box still stands and spilled no shovel.
                    check(isToolbox(level, box) && droppedNear(level, box, Items.STONE_SHOVEL) == 0,
                            "left behind with a tool in: it went");
                    // Placed again, the shed gets a new toolbox.
                    check(job.place(level, at) == Placement.Check.OK
                            && isToolbox(level, job.toolboxPos())
                            && !box.equals(job.toolboxPos()),
                            "placed again by a toolbox left behind: " + job.toolboxPos());
                    // Emptied, the old toolbox goes.
                    ((BuilderToolboxBlockEntity) level.getBlockEntity(box)).clearContent();
                })
                .thenWaitUntil(() -> check(!isToolbox(level, box)
                                && droppedNear(level, box, Items.STONE_SHOVEL) == 0,
                        "emptied: the old toolbox is still there " + isToolbox(level, box)))
                // Broken, it drops what's in it.
                .thenExecute(() -> {
                    BlockPos spot = job.toolboxPos();
                    job.toolboxIn(level).putIn(new ItemStack(Items.IRON_AXE));
                    // With false the block's own item doesn't drop, so the single axe counted next
                    // can only come from the box's contents.
                    level.destroyBlock(spot, false);
                    check(droppedNear(level, spot, Items.IRON_AXE) == 1 && job.toolboxIn(level) == null,
                            "broken: axe dropped " + droppedNear(level, spot, Items.IRON_AXE));
                    // Drops within 3 blocks are cleared, or this axe would be counted by the
                    // droppedNear checks around the old spot after the move.
                    clearDrops(level, spot);
                    check(job.place(level, at) == Placement.Check.OK
                            && isToolbox(level, job.toolboxPos()),
                            "broken, then placed again: no toolbox");
                    // Moved: the toolbox goes along with the axe in it.
                    job.toolboxIn(level).putIn(new ItemStack(Items.IRON_AXE));
                    BlockPos was = job.toolboxPos();
                    Placement moved = new Placement(helper.absolutePos(new BlockPos(12, 2, 8)),
                            Rotation.NONE, Mirror.NONE, level.dimension());
                    check(job.place(level, moved) == Placement.Check.OK, "can't move it");
                    seq[0] = job.toolboxPos();
                    check(isToolbox(level, seq[0])
                                    && inToolbox(level, seq[0], Items.IRON_AXE) == 1
                                    && droppedNear(level, was, Items.IRON_AXE) == 0
                                    && (was.equals(seq[0]) || !isToolbox(level, was)),
                            "moved: old " + was + " " + isToolbox(level, was)
                                    + ", new " + seq[0] + ", axe in it "
                                    + inToolbox(level, seq[0], Items.IRON_AXE));
                    // Changing the job must leave the moved toolbox for the player.
                    home.chooseJob("collector", pl);
                })
                // Changed job: the toolbox is left for the player.
                .thenWaitUntil(() -> check(((BuilderToolboxBlockEntity) level.getBlockEntity(seq[0])).isLeftBehind(),
                        "job changed: the toolbox didn't notice"))
                // Emptied by hand: the toolbox goes.
                .thenExecute(() -> ((BuilderToolboxBlockEntity) level.getBlockEntity(seq[0])).removeItem(0, 1))
                .thenWaitUntil(() -> check(!isToolbox(level, seq[0])
                        && droppedNear(level, seq[0], Items.IRON_AXE) == 0, "emptied: still there"))
                .thenSucceed();
    }

    /**
     * Removes every item entity within 3 blocks of near, a 7-block cube around it.
     */
    private static void clearDrops(ServerLevel level, BlockPos near) {
        level.getEntitiesOfClass(ItemEntity.class,
                        new AABB(near).inflate(3))
                .forEach(ItemEntity::discard);
    }

    private static boolean leftInACrate(ServerLevel level, BlockPos near, Item item) {
        for (BlockPos pos : BlockPos.betweenClosed(near.offset(-24, -6, -24), near.offset(24, 6, 24))) {
            if (level.getBlockEntity(pos) instanceof BuilderCrateBlockEntity chest
                    && (crateHas(chest, item) > 0 || chest.leftovers().countItem(item) > 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * It unpacks at its crate, admires and then cheers at the finished shed, and packs the crate
     * only once that moment is over.
     */
    @GameTest(template = "platform", batch = "builder_moments_unpack", timeoutTicks = 2400)
    public static void builderUnpacksAndCelebrates(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BuilderCrateBlockEntity crate = job.crateIn(level);
        check(crate != null, "no crate set down");
        // Stock it by hand - the ask moment gets its own test.
        for (ItemStack stack : new ItemStack[]{
                new ItemStack(Items.OAK_PLANKS, 9),
                new ItemStack(Items.TORCH),
                new ItemStack(Items.SAND),
                new ItemStack(Items.OAK_STAIRS)}) {
            crate.insert(stack);
        }

        // Note whether the crate is packed while the Done! moment still plays.
        boolean[] liftedEarly = {false};
        helper.onEachTick(() -> {
            // Counts only a crate packed while the built shed's moment is still playing.
            if (job.built() && job.inMoment() && job.crateIn(level) == null) {
                liftedEarly[0] = true;
            }
        });

        helper.succeedWhen(() -> {
            check(job.built(), "not built: " + job.done() + " / " + job.total()
                    + "; " + job.describeForTests());
            check(job.momentsForTests.contains("build_unpack")
                            || job.momentsForTests.contains("build_unpack_small"),
                    "it never unpacked at its crate: " + job.momentsForTests);
            check(job.momentsForTests.contains("build_admire")
                            && job.momentsForTests.contains("build_cheer"),
                    "no Done! moment: " + job.momentsForTests);
            // The first admire must come before the last cheer; cheers earlier in the list don't
            // fail it.
            check(job.momentsForTests.indexOf("build_admire")
                            < job.momentsForTests.lastIndexOf("build_cheer"),
                    "it cheered before admiring");
            // Once the cheer is over, the crate is packed.
            check(!job.inMoment(), "still in its moment");
            // A null crate means it was packed.
            check(job.crateIn(level) == null, "the crate isn't packed after the cheer");
            check(!liftedEarly[0], "the crate was packed before its Done! moment was over");
        });
    }

    /**
     * A builder waves only to a crewmate on its own building, one wave at a time, and the
     * crewmate waves back.
     */
    @GameTest(template = "platform", batch = "builder_moments_wave", timeoutTicks = 600)
    public static void builderWavesToACrewmate(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000);
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay builder = AllayGameTests.pet(helper, pl, true);
        AbstractModAllay other = AllayGameTests.pet(helper, pl, true);
        AllayGameTests.keepAreaRunning(helper);

        BuilderJob job = builder(helper, builder, pl);
        BuilderJob mate = builder(helper, other, pl);
        job.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);

        // No building yet: no wave.
        check(!job.waveToCrewmate(level), "it waved with no building");
        // A building, but no crewmate on it: still no wave.
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        check(!job.waveToCrewmate(level), "it waved to an allay not on its building");

        // The second allay helps on the same building, 3 blocks off.
        check(mate.helpWith(level, builder), "it can't help");
        // Put 3 blocks off along x, to count as near for the wave.
        other.snapTo(builder.getX() + 3.0, builder.getY(), builder.getZ(),
                other.getYRot(), other.getXRot());

        boolean[] waved = {false};
        helper.onEachTick(() -> {
            // Skips the first two ticks; once a wave is seen the flag latches and the crewmate is
            // no longer moved.
            if (waved[0] || helper.getTick() <= 2) {
                return;
            }
            // Keep the crewmate 3 blocks off; while one wave plays, no other starts.
            other.snapTo(builder.getX() + 3.0, builder.getY(), builder.getZ(),
                    other.getYRot(), other.getXRot());
            if (job.waveToCrewmate(level)) {
                waved[0] = true;
                // Right after a wave starts, neither the builder nor its crewmate may start
                // another.
                check(!job.waveToCrewmate(level) && !mate.waveToCrewmate(level),
                        "a second wave while one plays");
            }
        });

        helper.succeedWhen(() -> {
            check(waved[0], "no wave to its crewmate 3 blocks off: lead in a moment "
                    + job.inMoment() + ", " + job.momentsForTests);
            check(job.momentsForTests.contains("build_wave"),
                    "it never waved: " + job.momentsForTests);
            check(mate.momentsForTests.contains("build_wave_back"),
                    "its crewmate never waved back: " + mate.momentsForTests);
            check(!job.inMoment() && !mate.inMoment(), "still waving");
        });
    }

    /**
     * A coffee break at its crate, one at a time; a job change mid-break ends the drinking.
     */
    @GameTest(template = "platform", batch = "builder_moments_break", timeoutTicks = 1200)
    public static void builderTakesACoffeeBreak(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);
        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        BlockPos crate = job.crateIn(level).getBlockPos();

        // Stage 0: the first break, drunk by the crate. Stage 1: a second break. Stage 2: its job
        // changed mid-sip. Stage 3: the drinking stopped.
        int[] stage = {-1};
        int[] sips = {0};
        helper.onEachTick(() -> {
            // The first accepted break at once refuses a second one, then moves to stage 0.
            if (stage[0] == -1 && helper.getTick() > 2 && job.coffeeBreak(level)) {
                check(!job.coffeeBreak(level), "a second break while one plays");
                stage[0] = 0;
                return;
            }
            if (stage[0] == 0) {
                if (home.isDrinking()) {
                    sips[0]++;
                    // Distance from the crate block's centre, e.g. standing 1 block off on x and z
                    // gives sqrt(2), about 1.41, under the 1.6 limit.
                    double off = Math.sqrt(crate.distToCenterSqr(home.position()));
                    check(off < 1.6, "drinking " + off + " blocks from its crate's middle");
                } else if (sips[0] > 0 && !job.inMoment()) {
                    stage[0] = 1;
                    check(job.coffeeBreak(level), "no second break");
                }
            } else if (stage[0] == 1) {
                if (home.isDrinking()) {
                    // Change its job mid-sip.
                    home.chooseJob("collector", pl);
                    stage[0] = 2;
                }
            } else if (stage[0] == 2) {
                // Wait for the drinking to stop.
                stage[0] = home.isDrinking() ? 2 : 3;
            }
        });

        helper.succeedWhen(() -> {
            // Sips are counted only during the first break, so this needs over 60 ticks of
            // drinking in that break alone.
            check(sips[0] > 60, "it sat drinking only " + sips[0] + " ticks; moments "
                    + job.momentsForTests);
            check(stage[0] == 3, "stage " + stage[0]
                    + " (its mug stays after its job changed mid-break)");
        });
    }

    /**
     * Short of supplies, it asks once, holding up one of the missing items.
     */
    @GameTest(template = "platform", batch = "builder_moments_ask", timeoutTicks = 2400)
    public static void builderAsksForWhatItMisses(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer pl = AllayGameTests.player(helper);
        AbstractModAllay home = AllayGameTests.pet(helper, pl, true);

        BlockPos[] chest = new BlockPos[1];
        BuilderJob job = shedBuilder(helper, home, pl, chest, new ItemStack(Items.OAK_PLANKS, 9));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");

        // -1 means not yet asked; a long, like the tick it is set to.
        long[] askedAtTick = {-1};
        helper.onEachTick(() -> {
            // Only the first ask is recorded and checked.
            if (askedAtTick[0] < 0 && job.momentsForTests.contains("build_ask")) {
                askedAtTick[0] = helper.getTick();
                // Only planks were supplied, so torch, sand and stairs are what can be missing;
                // the held item must be one of them.
                check(home.getSmeltItem().is(Items.TORCH)
                                || home.getSmeltItem().is(Items.SAND)
                                || home.getSmeltItem().is(Items.OAK_STAIRS),
                        "it holds up " + home.getSmeltItem() + " for " + job.waitingFor());
            }
        });
        helper.succeedWhen(() -> {
            check(askedAtTick[0] >= 0, "it never asked: waiting for " + job.waitingFor()
                    + "; " + job.momentsForTests);
            // Wait long enough for a second ask to show up.
            check(helper.getTick() > askedAtTick[0] + 400, "(waiting a while for a second ask)");
            // Exactly one ask in the whole run.
            check(job.momentsForTests.stream().filter("build_ask"::equals).count() == 1,
                    "asked again for the same things: " + job.momentsForTests);
            check(!job.inMoment(), "still asking");
        });
    }

}
