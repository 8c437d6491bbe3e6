package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmCrops;
import com.renronix.allayfolks.entity.job.FarmerJob;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import org.junit.jupiter.api.Test;

/** The farmer reaps what is ripe, replants it and keeps the produce. */
class FarmerTest {

    @Test
    void reapsRipeWheatAndReplantsIt() {
        JobWorld world = new JobWorld();
        BlockPos ripe = world.at(0, 0, 0);
        BlockPos green = world.at(1, 0, 0);
        world.fill(ripe.below(), green.below(), Blocks.FARMLAND.defaultBlockState());
        world.set(ripe, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        world.set(green, ((CropBlock) Blocks.WHEAT).getStateForAge(3));

        assertNull(FarmCrops.kindAt(world.level, green, world.level.getBlockState(green), true));
        FarmCrops.Kind kind = FarmCrops.kindAt(world.level, ripe, world.level.getBlockState(ripe), true);
        assertEquals(FarmCrops.Kind.REPLANT, kind);

        List<ItemStack> haul = FarmCrops.harvest(world.level, ripe, kind, null, ItemStack.EMPTY);
        // The wheat comes home; the seed went back into the ground.
        assertTrue(haul.stream().anyMatch(stack -> stack.is(Items.WHEAT)), haul.toString());
        assertTrue(haul.stream().noneMatch(stack -> stack.is(Items.WHEAT_SEEDS)), haul.toString());
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(0), world.level.getBlockState(ripe));
    }

    @Test
    void picksABerryBushWithoutDiggingItUp() {
        JobWorld world = new JobWorld();
        BlockPos bush = world.at(0, 0, 0);
        world.set(bush.below(), Blocks.GRASS_BLOCK.defaultBlockState());
        world.set(bush, Blocks.SWEET_BERRY_BUSH.defaultBlockState().setValue(SweetBerryBushBlock.AGE, 3));

        FarmCrops.Kind kind = FarmCrops.kindAt(world.level, bush, world.level.getBlockState(bush), true);
        assertEquals(FarmCrops.Kind.BERRY_BUSH, kind);
        List<ItemStack> haul = FarmCrops.harvest(world.level, bush, kind, null, ItemStack.EMPTY);
        assertTrue(haul.get(0).is(Items.SWEET_BERRIES) && haul.get(0).getCount() >= 2, haul.toString());
        assertEquals(1, world.level.getBlockState(bush).getValue(SweetBerryBushBlock.AGE));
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
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(7), world.level.getBlockState(crop));
        assertTrue(world.tickUntil(200, () -> allay.getFarmWork() == FarmerJob.Work.NONE), "still sweeping");
        assertTrue(world.tickUntil(200, () -> world.level.getBlockState(crop) != ((CropBlock) Blocks.WHEAT).getStateForAge(7)),
                "the wheat was never cut");
        allay.discard();
    }
}
