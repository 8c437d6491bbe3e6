package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.BeekeeperJob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The beekeeper harvests only a hive whose honey is at the top. */
class BeekeeperTest {

    @Test
    void harvestsOnlyAFullHive() {
        JobWorld world = new JobWorld();
        BlockPos full = world.at(0, 0, 0);
        BlockPos half = world.at(2, 0, 0);
        world.set(full, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        world.set(half, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 2));
        world.set(world.at(4, 0, 0), Blocks.OAK_PLANKS.defaultBlockState());

        assertTrue(BeekeeperJob.isFull(world.level, full));
        assertFalse(BeekeeperJob.isFull(world.level, half));
        assertFalse(BeekeeperJob.isFull(world.level, world.at(4, 0, 0)));
    }
}
