/*
 * Two tests lay crops on farmland round a work chest and tick an allay handed an iron hoe. The
 * first waits for wheat and at least two sweet berries in the chest. It then checks that the ripe
 * wheat is back at age 0, the unripe wheat untouched, the bush cut back to age 1 and no seeds left
 * in the chest. The second follows getFarmWork through its FarmerJob.Work states: SWEEP while the
 * age-7 wheat still stands, then NONE, then the crop changes.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmerJob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import org.junit.jupiter.api.Test;

/** The farmer reaps what is ripe, replants it, picks berries without digging up the bush and keeps the produce. */
class FarmerTest {

    @Test
    void reapsIntoItsChestAndReplants() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos ripe = world.at(3, 0, 0);
        BlockPos green = world.at(4, 0, 0);
        BlockPos bush = world.at(3, 0, 3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        // Both corners sit at y -1 under the crops, so this lays exactly two farmland blocks, at x
        // 3 and x 4.
        world.fill(ripe.below(), green.below(), Blocks.FARMLAND.defaultBlockState());
        // Age 7 is wheat's last stage and so ripe; the age-3 crop next to it is not.
        world.set(ripe, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        world.set(green, ((CropBlock) Blocks.WHEAT).getStateForAge(3));
        world.set(bush.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        // A bush at age 3 carries berries and can be picked without being broken.
        world.set(bush, Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(SweetBerryBushBlock.AGE, 3));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_HOE));
        world.workChest(allay, chest);

        Container store = (Container) world.level.getBlockEntity(chest);
        // Both arguments are worked out before assertTrue runs, so the message gives the counts
        // after the ticking ended.
        assertTrue(world.tickUntil(2400, () -> store.countItem(Items.WHEAT) > 0 && store.countItem(Items.SWEET_BERRIES) >= 2),
                "wheat " + store.countItem(Items.WHEAT) + ", berries " + store.countItem(Items.SWEET_BERRIES) + " in the chest");
        // The seed went back into the ground; the green wheat and the bush stand.
        assertEquals(0, store.countItem(Items.WHEAT_SEEDS));
        // A replanted crop starts over at age 0, so this state shows the reaped wheat was sown
        // again.
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(0), world.level.getBlockState(ripe));
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(3), world.level.getBlockState(green));
        // Picking drops a bush to age 1, and the bush block stays; a dug-up bush would have no AGE
        // to read.
        assertEquals(1, world.level.getBlockState(bush).getValue(SweetBerryBushBlock.AGE));
        allay.discard();
    }

    @Test
    void showsItsSweepWhileItReapsAndNothingOnceDone() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos crop = world.at(3, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(crop.below(), Blocks.FARMLAND.defaultBlockState());
        world.set(crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_HOE));
        world.workChest(allay, chest);

        // Wheat is grain: swept, not tugged, and shown so while the sweep lines up.
        assertTrue(world.tickUntil(1200, () -> allay.getFarmWork() == FarmerJob.Work.SWEEP), "never swept");
        // Checked the tick SWEEP first shows, so the sweep is seen before any cut is made.
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(7), world.level.getBlockState(crop));
        assertTrue(world.tickUntil(200, () -> allay.getFarmWork() == FarmerJob.Work.NONE), "still sweeping");
        // Each 200-tick limit counts from where the step before it stopped, not from the start.
        assertTrue(world.tickUntil(200, () -> world.level.getBlockState(crop) != ((CropBlock) Blocks.WHEAT).getStateForAge(7)),
                "the wheat was never cut");
        allay.discard();
    }
}
