/*
 * Gives an allay flint and steel, a work chest holding raw iron and coal, and a furnace three
 * blocks away, then ticks until the ore comes home as ingots.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The smelter loads a furnace from its work chest, lights it and brings the smelted work home. */
class SmelterTest {

    @Test
    void smeltsTheChestsOreIntoIngots() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.FURNACE.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        work.setItem(0, new ItemStack(Items.RAW_IRON, 2));
        work.setItem(1, new ItemStack(Items.COAL, 4));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.FLINT_AND_STEEL));
        world.workChest(allay, chest);

        // Exactly 2 ingots are awaited, so both raw iron must be smelted and returned. tickUntil
        // gives up after 1600 ticks, and the assertion then fails.
        assertTrue(world.tickUntil(1600, () -> work.countItem(Items.IRON_INGOT) == 2), "no ingots came home");
        allay.discard();
    }
}
