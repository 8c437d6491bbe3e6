package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Rain is a day off for a lumberjack but not for a fisher; after hours every job rests. */
class DayOffTest {

    @Test
    void rainAndNightPauseTheRightJobs() {
        JobWorld world = new JobWorld();
        AbstractModAllay lumberjack = world.allay(world.at(0, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.IRON_AXE));
        AbstractModAllay fisher = world.allay(world.at(2, 0, 0), world.at(-4, 0, 3), new ItemStack(Items.FISHING_ROD));
        try {
            world.level.setDayTime(6000L);
            world.level.setWeatherParameters(0, 6000, true, false);
            assertTrue(lumberjack.isOnDayOff());
            assertFalse(fisher.isOnDayOff());

            world.level.setWeatherParameters(6000, 0, false, false);
            assertFalse(lumberjack.isOnDayOff());
            world.level.setDayTime(18000L);
            assertTrue(lumberjack.isOnDayOff());
            assertTrue(fisher.isOnDayOff());
        } finally {
            world.level.setDayTime(6000L);
            lumberjack.discard();
            fisher.discard();
        }
    }
}
