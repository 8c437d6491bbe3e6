package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.AllayTime;
import com.renronix.allayfolks.build.Placement;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.EntityNbt;
import com.renronix.allayfolks.entity.job.BuilderJob;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Game tests for the builder job. Tests that run over many ticks get their own batch and a longer
 * timeout.
 */
public final class BuilderGameTests {

    /**
     * Grown things (trees, crop fields, pitcher plants, huge mushrooms) count as
     * grown; buildings, boulders, fenced farms and bare ground don't.
     */
    @GameTest(template = "platform")
    public static void blueprintListSkipsTreesAndCrops(GameTestHelper helper) {
        // Each case is the set of blocks found at one spot, handed to isGrown as a single list.
        java.util.function.Function<Block[], Boolean> grown =
                b -> com.renronix.allayfolks.build.BuilderPayloads.isGrown(List.of(b));
        check(grown.apply(new Block[]{Blocks.OAK_LOG, Blocks.OAK_LEAVES, Blocks.AIR, Blocks.DIRT}),
                "a tree is listed");
        check(grown.apply(new Block[]{Blocks.JUNGLE_LOG, Blocks.JUNGLE_LEAVES, Blocks.VINE, Blocks.COCOA}),
                "a jungle tree is listed");
        check(grown.apply(new Block[]{Blocks.WHEAT, Blocks.FARMLAND, Blocks.WATER}),
                "a wheat field is listed");
        check(grown.apply(new Block[]{Blocks.PITCHER_PLANT}),
                "a pitcher plant is listed");
        check(grown.apply(new Block[]{Blocks.MUSHROOM_STEM, Blocks.RED_MUSHROOM_BLOCK}),
                "a huge mushroom is listed");
        // Planks make it a building, leaves or not.
        check(!grown.apply(new Block[]{Blocks.OAK_LOG, Blocks.OAK_PLANKS, Blocks.OAK_LEAVES}),
                "a cabin with leaves on it is hidden");
        // Logs alone don't count as grown, because there are no leaves with them.
        check(!grown.apply(new Block[]{Blocks.OAK_LOG}), "a pile of logs is hidden (no leaves: not grown)");
        check(!grown.apply(new Block[]{Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE}),
                "a boulder is hidden");
        check(!grown.apply(new Block[]{Blocks.WHEAT, Blocks.FARMLAND, Blocks.OAK_FENCE}),
                "a fenced farm is hidden");
        check(!grown.apply(new Block[]{Blocks.AIR, Blocks.DIRT}), "bare ground is hidden");
        helper.succeed();
    }

    /**
     * An idle builder with an empty hand holds its mallet at rest and can spin it;
     * an allay without the builder job, a builder holding something else and a
     * collector can't.
     */
    @GameTest(template = "platform")
    public static void idleBuilderSpinsItsMallet(GameTestHelper helper) {
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // The second pet never gets a job, so it serves as the allay without the builder job.
        AbstractModAllay plain = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        // No building picked yet.
        check(job.hasNothingToDo(), "a builder with no building has something to do");
        check(allay.holdsMalletAtRest(), "a builder at rest doesn't hold its mallet");
        // Only a builder holds the mallet.
        check(!plain.holdsMalletAtRest() && !plain.startMalletSpin(),
                "an allay with no job holds a mallet");
        check(allay.startMalletSpin(),
                "an idle builder won't spin its mallet");
        // Something else in its hand takes the mallet's place.
        allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new ItemStack(Items.TORCH));
        check(!allay.holdsMalletAtRest() && !allay.startMalletSpin(),
                "it holds its mallet with a torch in its hand");
        // The hand is emptied before the job changes, so from here only the job decides whether
        // the mallet is held.
        allay.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // A collector doesn't hold a mallet.
        allay.chooseJob("collector", player);
        check(!allay.holdsMalletAtRest() && !allay.startMalletSpin(),
                "a collector holds the builder's mallet");
        // Back to building again.
        builder(helper, allay, player);
        check(allay.holdsMalletAtRest() && allay.startMalletSpin(),
                "a builder again doesn't hold or spin its mallet");
        helper.succeed();
    }

    /**
     * The doorway is built with its door missing from the chest at first: the
     * builder has to wait for the door, and a door's top half must never stand
     * without its bottom half. Once the door comes, the doorway is finished
     * exactly as its blueprint says.
     */
    @GameTest(template = "platform", batch = "builder_door", timeoutTicks = 2400)
    public static void builderNeverHangsHalfADoor(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(level, 6000L);
        var job = builder(helper, allay, player);
        check(job.pick(level, doorway(helper)), "the doorway can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(level, chest, new ItemStack(Items.OAK_PLANKS));
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the doorway can't be placed");
        // The door's bottom half sits at blueprint (0,1,0), and its top half is directly above it.
        BlockPos bottom = at.world(new BlockPos(0, 1, 0));
        BlockPos top = at.world(new BlockPos(0, 2, 0));
        int[] stage = {0};   // 0 before the wait, then counts up while waiting; at 100 the door goes in the chest
        helper.onEachTick(() -> {
            // Checked every tick: a top half with no bottom under it must never show up.
            check(!level.getBlockState(top).is(Blocks.OAK_DOOR)
                            || level.getBlockState(bottom).is(Blocks.OAK_DOOR),
                    "the door's top half is up without its bottom");
            // The wait starts only once at least one block is done and exactly one oak door is
            // listed as awaited. This shows the builder reached the doorway instead of stalling
            // before it.
            if (stage[0] == 0 && job.done() >= 1
                    && job.waitingFor().getOrDefault(Items.OAK_DOOR, 0) == 1) {
                stage[0] = 1;
            } else if (stage[0] >= 1 && stage[0] < 100) {
                stage[0]++;
                if (stage[0] == 100) fill(level, chest, new ItemStack(Items.OAK_DOOR));
            }
        });
        // The blueprint is taken once, before building, so the final comparison is against the
        // plan that was placed.
        var blueprint = job.blueprint(level);
        // The checks are retried each tick until all pass or the 2400-tick timeout ends the test.
        // The stage check comes first, so a build that never waited for the door cannot succeed.
        helper.succeedWhen(() -> {
            check(stage[0] == 100, "never waited for the door: " + job.done() + " / " + job.total()
                    + ", waiting for " + job.waitingFor());
            check(job.built(), "not built after the door came: " + job.done() + " / "
                    + job.total() + ", waiting for " + job.waitingFor() + "; "
                    + job.describeForTests());
            check(wrongBlock(level, blueprint, at) == null,
                    "built, but " + wrongBlock(level, blueprint, at));
        });
    }

    private static net.minecraft.nbt.CompoundTag block(int x, int y, int z, int state) {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.put("pos", ints(x, y, z));
        tag.putInt("state", state);
        return tag;
    }

    /** The first block in the world that differs from the placed blueprint, described; null if none. */
    @org.jetbrains.annotations.Nullable
    private static String wrongBlock(ServerLevel level, com.renronix.allayfolks.build.Blueprint blueprint,
            Placement at) {
        // The blueprint state is mirrored first and then rotated, which is the order this check
        // assumes the placement uses. The two steps don't commute for blocks like stairs and
        // doors, so swapping them makes a correct build report a wrong block.
        for (var placed : blueprint.blocks()) {
            BlockPos pos = at.world(placed.pos());
            net.minecraft.world.level.block.state.BlockState want =
                    placed.state().mirror(at.mirror()).rotate(at.rotation());
            // BlockState equality compares every property, so a door's half, hinge or facing being
            // off counts as wrong.
            if (!level.getBlockState(pos).equals(want)) {
                return pos + " is " + level.getBlockState(pos) + ", not " + want;
            }
        }
        return null;
    }

    /**
     * Each stack is copied into the first empty slot, one slot per stack, and stacks are never
     * merged. If no slot is empty, that stack is lost. A position without a container does
     * nothing.
     */
    private static void fill(ServerLevel level, BlockPos chest, ItemStack... stacks) {
        if (level.getBlockEntity(chest) instanceof net.minecraft.world.Container container) {
            for (ItemStack stack : stacks) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    if (container.getItem(slot).isEmpty()) { container.setItem(slot, stack.copy()); break; }
                }
            }
        }
    }

    private static int count(ServerLevel level, BlockPos chest, Item item) {
        int count = 0;
        if (level.getBlockEntity(chest) instanceof net.minecraft.world.Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++)
                if (container.getItem(slot).is(item)) count += container.getItem(slot).getCount();
        }
        return count;
    }

    /**
     * Whether the item is still anywhere: in the chest, the backpack, the builder's
     * hands, its crate, a leftover crate, or dropped nearby.
     */
    private static boolean kept(ServerLevel level, AbstractModAllay allay, BlockPos chest, Item item) {
        BuilderJob job = allay.getJob(BuilderJob.class);
        var crate = job.crateIn(level);
        return count(level, chest, item) > 0
                || allay.getBackpack().hasAnyMatching(s -> s.is(item))
                || job.carriedNow().stream().anyMatch(s -> s.is(item))
                || (crate != null && (crateHas(crate, item) > 0
                    || crate.leftovers().countItem(item) > 0))
                || leftInACrate(level, chest, item)
                || droppedNear(level, chest, item) > 0
                || !level.getEntitiesOfClass(ItemEntity.class, new AABB(chest).inflate(24),
                    e -> e.getItem().is(item)).isEmpty();
    }

    /**
     * Skipping and swapping blocks: the choices toggle, refuse bad swaps, change
     * the needs, the blueprint and its shape, show up in "Show where", survive a
     * save and load, and are dropped when a new building is picked.
     */
    @GameTest(template = "platform")
    public static void buildChoicesAreKeptRight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");

        // A skip only counts once, and can be undone and done again.
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        // skip reports true only when it changes the set, so the same item skipped twice returns
        // false the second time. reset works the same way.
        check(choices.skip(Items.TORCH) && !choices.skip(Items.TORCH),
                "skipped twice counts twice");
        check(choices.reset(Items.TORCH) && !choices.reset(Items.TORCH) && choices.isEmpty(),
                "undoing a skip doesn't work");
        check(choices.skip(Items.TORCH), "can't skip again after undoing");
        // A swap needs a block, and a different one.
        check(!choices.use(Items.OAK_STAIRS, Items.STICK), "a stick was taken as a block to use");
        check(!choices.use(Items.OAK_STAIRS, Items.OAK_STAIRS), "a block was taken to stand for itself");
        check(choices.use(Items.OAK_STAIRS, Items.SPRUCE_STAIRS), "spruce stairs can't stand for oak stairs");

        job.setChoices(choices);

        // The needs are checked after setChoices. The skipped torch and the replaced oak stairs
        // must be gone, while the spruce stairs and the untouched sand stay.
        List<Item> needed = job.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList();
        check(!needed.contains(Items.TORCH) && !needed.contains(Items.OAK_STAIRS)
                        && needed.contains(Items.SPRUCE_STAIRS) && needed.contains(Items.SAND),
                "its needs don't follow the changes: " + needed);
        // The blueprint has no torch, and spruce stairs facing the way the oak ones did.
        var built = job.blueprint(level);
        check(built.blocks().stream().noneMatch(p -> p.state().is(Blocks.TORCH)),
                "the skipped torch is still in its blueprint");
        // The swap keeps the original stairs' facing, which is north in the unturned blueprint.
        check(built.blocks().stream().anyMatch(p -> p.state().is(Blocks.SPRUCE_STAIRS)
                        && p.state().getValue(net.minecraft.world.level.block.state.properties
                                .BlockStateProperties.HORIZONTAL_FACING) == net.minecraft.core.Direction.NORTH),
                "the spruce stairs lost the shape");
        // The shape sent to the player matches that blueprint.
        var shape = com.renronix.allayfolks.build.BuilderPayloads.shape(level, job, job.blueprintKey());
        check(shape.count() == built.blocks().size(),
                "its shape has " + shape.count() + " blocks, its blueprint " + built.blocks().size());

        // "Show where" works on the raw blueprint, so it still finds the skipped and swapped blocks.
        Placement turned = shedSpot(helper, Rotation.CLOCKWISE_90, Mirror.NONE);
        // The raw blueprint ignores the choices, which is why the skipped torch and the swapped
        // oak stairs can still be found in it.
        var plan = job.rawBlueprint(level);
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.TORCH)
                        .equals(List.of(turned.world(new BlockPos(1, 1, 1)))),
                "Show where misses the skipped torch: "
                        + com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.TORCH));
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.OAK_STAIRS)
                        .equals(List.of(turned.world(new BlockPos(2, 1, 0)))),
                "Show where misses the swapped stairs");
        // There must be one spot per sand block in the raw plan, not just at least one.
        long sand = plan.blocks().stream().filter(p -> p.state().is(Blocks.SAND)).count();
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.SAND).size() == sand,
                "Show where doesn't find every sand");
        check(com.renronix.allayfolks.build.BuilderPayloads.spotsOf(level, plan, turned, Items.DIAMOND_BLOCK).isEmpty(),
                "Show where found a block not in it");

        // The choices live on the job, so they have to survive a save and load.
        var saved = EntityNbt.saveWithoutId(allay);
        // The UUID is dropped so the loaded copy can exist next to the original without sharing
        // its UUID.
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        var loaded = back.getJob(BuilderJob.class);
        check(loaded.choices().equals(job.choices()), "the changes are lost on a rejoin: "
                + loaded.choices().all());
        check(!loaded.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList()
                        .contains(Items.TORCH),
                "after a rejoin it needs the skipped torch");
        // A different building: the old changes go with it.
        loaded.setChoices(loaded.choices().copy());
        check(loaded.pick(level, "t:allayfolks:bellflower_cherry") && loaded.choices().isEmpty(),
                "a new building kept the old one's changes");
        // The loaded copy is discarded so it doesn't go on working in the test area.
        back.discard();
        helper.succeed();
    }

    /**
     * The crate only takes what the building needs and keeps the rest as
     * leftovers; what the builder carries counts against the needs, and "Put in"
     * takes nothing more from the player once the needs are met.
     */
    @GameTest(template = "platform")
    public static void crateCountsLeftoversAndHands(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        var crate = job.crateIn(level);
        check(crate != null, "no crate");
        int planks = job.needsOfCrate(level).getOrDefault(Items.OAK_PLANKS, 0);
        int torches = job.needsOfCrate(level).getOrDefault(Items.TORCH, 0);
        check(planks > 0 && torches > 0, "the shed takes " + planks + " planks, "
                + torches + " torches");

        // Three planks more than needed: those stay in the leftovers.
        crate.leftovers().setItem(0, new ItemStack(Items.OAK_PLANKS, planks + 3));
        crate.takeNeeds(job.needsOfCrate(level));
        check(crateHas(crate, Items.OAK_PLANKS) == planks && crate.leftovers().countItem(Items.OAK_PLANKS) == 3,
                "planks: " + crateHas(crate, Items.OAK_PLANKS) + " in the cell, "
                + crate.leftovers().countItem(Items.OAK_PLANKS) + " left over");
        // Torches in its hands count as supplied.
        job.suppliesForTests().add(new ItemStack(Items.TORCH, torches));
        check(job.needsOfCrate(level).getOrDefault(Items.TORCH, 0) == 0,
                "torches in its hands still asked for: " + job.needsOfCrate(level));
        // With everything supplied, "Put in" takes neither from a full player inventory.
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(Items.TORCH, 64));
        player.getInventory().setItem(1, new ItemStack(Items.OAK_PLANKS, 64));
        var given = job.give(level, player, null);
        check(!given.items().containsKey(Items.TORCH) && !given.items().containsKey(Items.OAK_PLANKS),
                "Put in took " + given + "; torches " + torches + ", rows "
                + job.leftToPlace(level).stream().filter(r -> r.item() == Items.TORCH).toList()
                + ", carried " + job.carriedNow() + ", crate torch " + crateHas(crate, Items.TORCH));

        // The crate's position is read before unplace, because the crate is gone afterwards and
        // its drops are cleared at that spot.
        BlockPos was = crate.getBlockPos();
        job.unplace();
        clearDrops(level, was);
        allay.discard();
        helper.succeed();
    }

    /**
     * Supplies well past a stack each are carried through a save and load whole.
     */
    @GameTest(template = "platform")
    public static void bigSupplyPileIsSaved(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        var job = builder(helper, allay, player);
        check(job.pick(level, shed(helper)), "the shed can't be picked");
        // 576 dirt is nine full stacks of 64, and 130 planks is two full stacks plus 2. Both are
        // well past one stack, so a save that keeps only one stack per item would fail here.
        job.suppliesForTests().add(new ItemStack(Items.DIRT, 576));
        job.suppliesForTests().add(new ItemStack(Items.OAK_PLANKS, 130));

        var saved = EntityNbt.saveWithoutId(allay);
        saved.remove("UUID");
        AbstractModAllay back = AllayGameTests.allay(helper);
        EntityNbt.load(back, saved);
        var loaded = back.getJob(BuilderJob.class).carriedNow();
        // A pile this big is held as several stacks, so counts are summed over all carried stacks.
        int dirt = loaded.stream().filter(s -> s.is(Items.DIRT)).mapToInt(ItemStack::getCount).sum();
        int planks = loaded.stream().filter(s -> s.is(Items.OAK_PLANKS)).mapToInt(ItemStack::getCount).sum();
        check(dirt == 576 && planks == 130, "after a save it has " + dirt + " dirt and "
                + planks + " planks");
        back.discard();
        allay.discard();
        helper.succeed();
    }

    /**
     * Built with the torch skipped and the oak stairs swapped for spruce: the
     * torch's spot is left alone and spruce stairs go in. When the skip is undone
     * and a torch is in the chest, the builder sets the torch too.
     */
    @GameTest(template = "platform", batch = "builder_choices", timeoutTicks = 4000)
    public static void builderSkipsAndSwapsBlocks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay allay = AllayGameTests.pet(helper, player, true);
        // A one-element array lets shedBuilder hand back the chest's position.
        BlockPos[] chest = new BlockPos[1];
        // The supplies hold no torch and no oak stairs, so the build can finish only if the skip
        // and the swap are applied.
        var job = shedBuilder(helper, allay, player, chest,
                new ItemStack(Items.OAK_PLANKS, 9), new ItemStack(Items.SAND),
                new ItemStack(Items.SPRUCE_STAIRS), new ItemStack(Items.WOODEN_PICKAXE));
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        choices.skip(Items.TORCH);
        choices.use(Items.OAK_STAIRS, Items.SPRUCE_STAIRS);
        job.setChoices(choices);
        Placement at = shedSpot(helper, Rotation.NONE, Mirror.NONE);
        check(job.place(level, at) == Placement.Check.OK, "the shed can't be placed");
        // A block in the skipped torch's spot has to be left standing.
        BlockPos torch = at.world(new BlockPos(1, 1, 1));
        BlockPos stairs = at.world(new BlockPos(2, 1, 0));
        // The cobblestone goes in the torch's spot after placing. Since the torch is skipped, the
        // builder must leave that block standing instead of clearing it.
        level.setBlockAndUpdate(torch, Blocks.COBBLESTONE.defaultBlockState());
        int[] stage = {0};
        helper.onEachTick(() -> {
            // Moving to stage 1 at the first built tick makes this block run only once.
            if (stage[0] == 0 && job.built()) {
                stage[0] = 1;
                check(level.getBlockState(torch).is(Blocks.COBBLESTONE),
                        "the skipped torch's spot was cleared: " + level.getBlockState(torch));
                // The swapped stairs keep the oak stairs' facing.
                BlockState step = level.getBlockState(stairs);
                check(step.is(Blocks.SPRUCE_STAIRS)
                                && step.getValue(net.minecraft.world.level.block.state.properties
                                        .BlockStateProperties.HORIZONTAL_FACING) == net.minecraft.core.Direction.NORTH,
                        "not spruce stairs facing north: " + step);
                // The crate, if there still is one, holds the same choices.
                check(job.crateIn(level) == null || job.crateIn(level).choices()
                        .equals(job.choices()), "its crate lost the changes");
                // Undo the skip with a torch in the chest: the shed is no longer built.
                fill(level, chest[0], new ItemStack(Items.TORCH));
                // A copy of the current choices is changed and handed back through setChoices,
                // instead of editing job.choices() in place.
                var back = job.choices().copy();
                back.reset(Items.TORCH);
                job.setChoices(back);
                check(!job.built(), "still Built with the torch to set");
            }
        });
        helper.succeedWhen(() -> {
            // The check for reaching the built-with-skip stage comes first. This means the final
            // torch check only counts after the skip was honoured.
            check(stage[0] == 1, "not built with the torch skipped: " + job.done() + " / "
                    + job.total() + ", waiting for " + job.waitingFor() + "; " + job.describeForTests());
            check(job.built() && level.getBlockState(torch).is(Blocks.TORCH),
                    "the torch put back isn't set: " + level.getBlockState(torch) + ", "
                    + job.done() + " / " + job.total() + ", waiting for " + job.waitingFor() + "; "
                    + job.describeForTests());
        });
    }

    // ---------------- helping tests ----------------

    /**
     * A change to the lead's choices reaches its helper and the crate: the helper
     * no longer counts the skipped sand.
     */
    @GameTest(template = "platform", batch = "builder_help", timeoutTicks = 1200)
    public static void helpersFollowTheListsChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        AllayTime.setDayTime(level, 6000L);
        ServerPlayer player = AllayGameTests.player(helper);
        AbstractModAllay first = AllayGameTests.pet(helper, player, true);
        AbstractModAllay second = AllayGameTests.pet(helper, player, true);
        AllayGameTests.keepAreaRunning(helper);
        var lead = builder(helper, first, player);
        var mate = builder(helper, second, player);
        lead.keepToRadiusForTests(14);
        mate.keepToRadiusForTests(14);
        check(lead.pick(level, shed(helper)), "the shed can't be picked");
        check(lead.place(level, shedSpot(helper, Rotation.NONE, Mirror.NONE)) == Placement.Check.OK,
                "the shed can't be placed");
        // The helper joins before the lead changes its choices, so the test covers a change
        // arriving after joining.
        check(mate.helpWith(level, first), "it can't help");
        // The lead's change comes after the helper joined.
        var choices = new com.renronix.allayfolks.build.BuildChoices();
        choices.skip(Items.SAND);
        lead.setChoices(choices);
        // These checks are retried each tick, so the helper and the crate may pick up the lead's
        // change on a later tick.
        helper.succeedWhen(() -> {
            check(mate.choices().equals(lead.choices()),
                    "the helper didn't follow its lead's list: " + mate.choices().all());
            check(!mate.needs(level).stream().map(com.renronix.allayfolks.entity.job.BuilderJob.Need::item).toList()
                    .contains(Items.SAND), "the helper still counts the skipped sand");
            var lockBox = lead.crateIn(level);
            check(lockBox != null && lockBox.choices().equals(lead.choices()),
                    "the crate doesn't keep the list's changes");
        });
    }

    /**
     * A builder with the shed picked and a work chest filled with the supplies;
     * the chest's position is handed back in chestOut[0].
     */
    private static BuilderJob shedBuilder(GameTestHelper helper, AbstractModAllay allay, ServerPlayer player,
            BlockPos[] chestOut, ItemStack... supplies) {
        // The area is kept running and the time is set to 6000 before the shed is picked, as in
        // the doorway test. The chest goes at relative (8,1,2), within the radius of 14.
        AllayGameTests.keepAreaRunning(helper);
        AllayTime.setDayTime(helper.getLevel(), 6000L);
        var job = builder(helper, allay, player);
        check(job.pick(helper.getLevel(), shed(helper)), "the shed can't be picked");
        BlockPos chest = AllayGameTests.placeWorkChest(helper, allay, new BlockPos(8, 1, 2));
        job.keepToRadiusForTests(14);
        fill(helper.getLevel(), chest, supplies);
        // The chest position is returned only after the chest has been filled.
        chestOut[0] = chest;
        return job;
    }

}
