package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The beekeeper bottles the honey of a full hive with a bottle from its chest, and leaves a half-full one be. */
class BeekeeperTest {

    @Test
    void bottlesAFullHiveOnly() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos full = world.at(4, 0, 0);
        BlockPos half = world.at(4, 0, 3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        Container box = (Container) world.level.getBlockEntity(chest);
        box.setItem(0, new ItemStack(Items.GLASS_BOTTLE, 2));
        world.set(full, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        world.set(half, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 2));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.GLASS_BOTTLE));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.HONEY_BOTTLE) > 0), "no honey came home");
        assertEquals(0, world.level.getBlockState(full).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(2, world.level.getBlockState(half).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(1, box.countItem(Items.HONEY_BOTTLE));
        allay.discard();
    }
}
