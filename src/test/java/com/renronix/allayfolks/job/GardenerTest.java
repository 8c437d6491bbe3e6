package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.GardenerJob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/**
 * The gardener, handed a bucket, fills it at the pond by its home and waters the wheat until the bone meal makes it
 * grow; it waters plants, not leaves or stone.
 */
class GardenerTest {

    @Test
    void fillsItsCanAndWatersTheWheat() {
        JobWorld world = new JobWorld();
        world.fill(world.at(4, -1, 0), world.at(5, -1, 1), Blocks.WATER.defaultBlockState());
        BlockPos wheat = world.at(0, 0, 3);
        world.set(wheat.below(), Blocks.FARMLAND.defaultBlockState());
        world.set(wheat, ((CropBlock) Blocks.WHEAT).getStateForAge(0));
        AbstractModAllay allay = world.allay(world.at(0, 0, -4), world.at(-4, 0, -4), new ItemStack(Items.BUCKET));

        // Every watering may bone-meal it, and the eighth always does.
        assertTrue(world.tickUntil(3600, () -> ((CropBlock) Blocks.WHEAT).getAge(world.level.getBlockState(wheat)) > 0),
                "the wheat never grew");
        allay.discard();
    }

    @Test
    void watersPlantsOnly() {
        new JobWorld();
        GardenerJob.forget();
        assertTrue(GardenerJob.isWaterable(Blocks.OAK_SAPLING.defaultBlockState()));
        assertTrue(GardenerJob.isWaterable(Blocks.POPPY.defaultBlockState()));
        assertFalse(GardenerJob.isWaterable(Blocks.OAK_LEAVES.defaultBlockState()));
        assertFalse(GardenerJob.isWaterable(Blocks.STONE.defaultBlockState()));
    }
}
