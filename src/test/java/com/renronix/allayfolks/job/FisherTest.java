package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The fisher casts into a pond by its chest and keeps its catch. */
class FisherTest {

    @Test
    void fishesAPondAndKeepsTheCatch() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.fill(world.at(3, -3, -2), world.at(7, -1, 2), Blocks.WATER.defaultBlockState());
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.FISHING_ROD));
        world.workChest(allay, chest);

        // Always busy by the water, it keeps what it lands in its backpack until that is full.
        assertTrue(world.tickUntil(2400, () -> !allay.getBackpack().isEmpty()), "nothing was caught");
        allay.discard();
    }
}
