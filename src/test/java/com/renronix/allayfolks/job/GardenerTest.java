package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.GardenerJob;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** The gardener waters crops, saplings and flowers, and leaves leaves and stone dry. */
class GardenerTest {

    @Test
    void watersPlantsOnly() {
        new JobWorld();
        GardenerJob.forget();
        assertTrue(GardenerJob.isWaterable(((CropBlock) Blocks.WHEAT).getStateForAge(2)));
        assertTrue(GardenerJob.isWaterable(Blocks.OAK_SAPLING.defaultBlockState()));
        assertTrue(GardenerJob.isWaterable(Blocks.POPPY.defaultBlockState()));
        assertFalse(GardenerJob.isWaterable(Blocks.OAK_LEAVES.defaultBlockState()));
        assertFalse(GardenerJob.isWaterable(Blocks.STONE.defaultBlockState()));
        assertFalse(GardenerJob.isWaterable(Blocks.AIR.defaultBlockState()));
    }
}
