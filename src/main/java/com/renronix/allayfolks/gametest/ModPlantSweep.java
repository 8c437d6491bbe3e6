/*
 * Surveys every registered block against GardenerJob.isWaterable, tries bone meal on each
 * waterable one and writes the grouped results to plants.txt. It also runs three tests in which a
 * pet with a bucket must water a named modded plant. survey passes each waterable block to
 * boneMeal, which clears the area, sets the block on soil, applies bone meal inside TrialRun.run
 * and clears the area again. gardenerWaters builds a small pond and a plant spot, then waits until
 * the pet's GardenerJob reports that spot as the last one watered.
 */
package com.renronix.allayfolks.gametest;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.entity.job.GardenerSettings;
import com.renronix.allayfolks.entity.job.TrialRun;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which plants the gardener waters, surveyed over every registered block,
 * and a few modded plants it should water.
 */
public class ModPlantSweep {

    private static final String PLATFORM = "platform";

    /**
     * Lists every block the gardener waters, grouped by kind and tried with
     * bone meal, and the bushes and bonemealable blocks it leaves; writes the
     * report to plants.txt.
     */
    @GameTest(template = PLATFORM, timeoutTicks = 4000,
            batch = "survey")
    public static void survey(GameTestHelper helper) {
        var level = helper.getLevel();
        // one spot for every plant, cleared before and after each
        BlockPos spot = helper.absolutePos(new BlockPos(4, 4, 4));
        var waters = new java.util.TreeMap<String, java.util.List<String>>();
        var left = new java.util.ArrayList<String>();
        // tally[0] counts plants that bone meal grew and tally[1] those where it threw; 'nothing'
        // results count in neither.
        var tally = new int[2];
        for (Block plant : BuiltInRegistries.BLOCK) {
            String id = BuiltInRegistries.BLOCK.getKey(plant).toString();
            BlockState state = plant.defaultBlockState();
            boolean waterable = GardenerJob.isWaterable(state);
            if (!waterable) {
                // Among non-waterable blocks, only bushes and bonemealable blocks are listed;
                // every other block is dropped from the report.
                if (plant instanceof BushBlock || plant instanceof BonemealableBlock) {
                    left.add(id + " [" + plant.getClass().getSimpleName() + "]");
                }
                continue;
            }
            String kind = GardenerSettings.kindOf(state);
            String grown = boneMeal(level, spot, state, kind);
            if (grown.startsWith("grew")) {
                tally[0]++;
            } else if (grown.startsWith("CRASHED")) {
                tally[1]++;
            }
            // The TreeMap sorts groups by kind, and within a group lines keep registry order; 'NEW
            // ' marks a block the older rule in wasWaterable didn't cover, and four spaces keep
            // the other lines aligned.
            waters.computeIfAbsent(kind, key -> new java.util.ArrayList<>())
                    .add((wasWaterable(state) ? "    " : "NEW ")
                            + id + " [" + plant.getClass().getSimpleName()
                            + "] bone meal: " + grown);
        }

        var lines = new java.util.ArrayList<String>();
        lines.add("== WATERS (bone meal on it: grew " + tally[0] + ", crashed " + tally[1] + ")");
        for (var group : waters.entrySet()) {
            lines.add("-- " + group.getKey() + " (" + group.getValue().size() + ")");
            lines.addAll(group.getValue());
        }
        lines.add("");
        lines.add("== LEFT (bushes and bonemealable blocks it never waters: "
                + left.size() + ")");
        lines.addAll(left);
        try {
            Files.write(Path.of("plants.txt"), lines);
        } catch (IOException e) {
            helper.fail("couldn't write the report: " + e);
        }
        helper.succeed();
    }

    /**
     * The older rule for what the gardener waters; marks the plants the
     * current rule adds as new in the report.
     */
    private static boolean wasWaterable(BlockState state) {
        Block plant = state.getBlock();
        return plant instanceof CropBlock || plant instanceof StemBlock
                || plant instanceof SweetBerryBushBlock
                || state.is(net.minecraft.tags.BlockTags.CROPS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(BlockTags.FLOWERS)
                || plant instanceof MushroomBlock;
    }

    /**
     * Sets the plant on farmland or grass, applies bone meal to it and says
     * what came of it.
     */
    private static String boneMeal(ServerLevel level, BlockPos plant,
            BlockState state, String kind) {
        // Clearing before as well as after keeps each plant's result free of leftovers from the
        // one before.
        clear(level, plant);
        // Plants of the crops kind go on farmland and every other kind on a grass block; neither
        // write notifies neighbours or runs shape updates.
        level.setBlock(plant.below(),
                kind.equals("crops") ? Blocks.FARMLAND.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        level.setBlock(plant, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        boolean[] grew = new boolean[1];
        try {
            TrialRun.run(() -> grew[0] = BoneMealItem.applyBonemeal(
                    new ItemStack(Items.BONE_MEAL), level, plant, null));
        } catch (Throwable e) {
            // a crash in one plant doesn't stop the survey; it's listed as crashed
            clear(level, plant);
            return "CRASHED " + e;
        }
        BlockState after = level.getBlockState(plant);
        // Bone meal not used gives 'nothing'; used with the identical state still at the spot
        // gives the 'no change here' line. Any other state prints the block now there, e.g. 'grew
        // -> oak_sapling' when only a sapling's stage advanced.
        String verdict = !grew[0] ? "nothing"
                : after == state ? "grew (used, no change here)"
                : "grew -> " + BuiltInRegistries.BLOCK
                        .getKey(after.getBlock()).getPath();
        clear(level, plant);
        return verdict;
    }

    private static void clear(ServerLevel level, BlockPos plant) {
        // The 11×16×11 box reaches from the soil one below the plant to 14 above and 5 out each
        // way, room for a grown tree; only non-air blocks are rewritten.
        for (BlockPos p : BlockPos.betweenClosed(
                plant.offset(-5, -1, -5), plant.offset(5, 14, 5))) {
            if (!level.getBlockState(p).isAir()) {
                // no neighbour updates, so the wipe doesn't set off the blocks around it
                level.setBlock(p, Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    @GameTest(template = PLATFORM, timeoutTicks = 3000,
            batch = "garden_sapling")
    public static void modSapling(GameTestHelper helper) {
        gardenerWaters(helper, "biomesoplenty:fir_sapling", Blocks.DIRT);
    }

    @GameTest(template = PLATFORM, timeoutTicks = 3000,
            batch = "garden_crop")
    public static void modCrop(GameTestHelper helper) {
        gardenerWaters(helper, "croptopia:tomato_crop", Blocks.FARMLAND);
    }

    @GameTest(template = PLATFORM, timeoutTicks = 3000,
            batch = "garden_flower")
    public static void modFlower(GameTestHelper helper) {
        gardenerWaters(helper, "biomesoplenty:rose", Blocks.GRASS_BLOCK);
    }

    private static void gardenerWaters(GameTestHelper helper, String id, Block soil) {
        // An id with no registered block gives an empty Optional, which fails the test with a hint
        // before anything is built.
        Block plant = BuiltInRegistries.BLOCK.getOptional(
                Identifier.parse(id)).orElse(null);
        if (plant == null) {
            helper.fail(id + " isn't in the mods folder");
            return;
        }
        AllayGameTests.keepAreaRunning(helper);
        AllayGameTests.setDay(helper);
        AbstractModAllay pet = AllayGameTests.pet(helper,
                AllayGameTests.player(helper), true);
        pet.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.BUCKET));
        GardenerJob job = pet.getJob(GardenerJob.class);
        // A 2×2 patch of water at x 11–12, z 9–10 sits one level below and beside the plant spot
        // at 11, 2, 12.
        for (int x = 11; x <= 12; x++) {
            for (int z = 9; z <= 10; z++) {
                helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
            }
        }
        BlockPos spot = new BlockPos(11, 2, 12);
        helper.setBlock(spot.below(), soil);
        helper.setBlock(spot, plant);
        // lastWatered is compared with a world position, so the relative spot is converted once
        // here.
        BlockPos absoluteSpot = helper.absolutePos(spot);
        // Passes once the job has watered at least once and its latest target is this plant; the
        // message adds isWaterable so a plant the rule rejects can be told from one the pet hasn't
        // reached yet.
        helper.succeedWhen(() -> helper.assertTrue(
                job != null && job.wateredTotal() >= 1
                        && absoluteSpot.equals(job.lastWatered()),
                id + " not watered yet (waterable: "
                        + GardenerJob.isWaterable(plant.defaultBlockState()) + ")"));
    }
}
