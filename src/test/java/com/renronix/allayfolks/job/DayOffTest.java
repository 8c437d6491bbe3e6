/*
 * Builds a small oak of four logs on dirt, with leaves round the top two, and hands a tamed allay
 * an iron axe. It then checks in three 1200-tick windows that the trunk's bottom log stands in
 * rain, stands at night, and falls on a clear noon. The windows must run in that order, since each
 * sets weather or time before ticking. The finally block puts back clear noon and discards the
 * allay so the shared level carries neither into later tests.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Rain is a day off for a lumberjack, and after hours it rests too: the tree stands until a clear day. */
class DayOffTest {

    @Test
    void rainAndNightLeaveTheTreeStanding() {
        JobWorld world = new JobWorld();
        BlockPos tree = world.at(0, 0, 0);
        world.set(tree.below(), Blocks.DIRT.defaultBlockState());
        for (int y = 0; y < 4; y++) world.set(tree.above(y), Blocks.OAK_LOG.defaultBlockState());
        for (int y = 2; y < 4; y++) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                world.set(tree.above(y).relative(side), Blocks.OAK_LEAVES.defaultBlockState());
            }
        }
        // Rain for 6000 ticks outlasts the 1200-tick window, so rain never stops on its own
        // mid-check.
        world.level.setWeatherParameters(0, 6000, true, false);
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-6, 0, -6), new ItemStack(Items.IRON_AXE));
        try {
            // tickUntil returns true as soon as the log is gone, so assertFalse fails on any
            // felling within the window.
            assertFalse(world.tickUntil(1200, () -> !world.level.getBlockState(tree).is(Blocks.OAK_LOG)), "felled in the rain");
            world.level.setWeatherParameters(6000, 0, false, false);
            // Clear weather from the line above, so only the hour, 18000 (midnight), can hold the
            // work back.
            world.level.setDayTime(18000L);
            assertFalse(world.tickUntil(1200, () -> !world.level.getBlockState(tree).is(Blocks.OAK_LOG)), "felled at night");
            world.level.setDayTime(6000L);
            assertTrue(world.tickUntil(1200, () -> !world.level.getBlockState(tree).is(Blocks.OAK_LOG)), "not felled on a clear day");
        } finally {
            // Runs even when an assertion fails, so no later test starts in rain or at night.
            world.level.setWeatherParameters(6000, 0, false, false);
            world.level.setDayTime(6000L);
            allay.discard();
        }
    }
}
