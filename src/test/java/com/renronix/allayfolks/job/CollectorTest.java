package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CollectorJob;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** With nothing loose to pick up, the collector sorts its work chest into the store already
 *  holding the most of an item. */
class CollectorTest {

    @Test
    void sortsIntoTheStoreHoldingTheItem() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos irons = world.at(3, 0, 0);
        BlockPos dirts = world.at(-3, 0, 0);
        for (BlockPos pos : new BlockPos[]{chest, irons, dirts}) world.set(pos, Blocks.CHEST.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        Container ironStore = (Container) world.level.getBlockEntity(irons);
        work.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        ironStore.setItem(4, new ItemStack(Items.IRON_INGOT, 10));
        ((Container) world.level.getBlockEntity(dirts)).setItem(0, new ItemStack(Items.DIRT, 64));
        AbstractModAllay allay = world.allay(world.at(0, 0, 2), world.at(0, 0, -8), new ItemStack(Items.HOPPER));
        // Its job isn't known by the hopper: the player picks it from the menu.
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(CollectorJob.class)));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(600, () -> work.isEmpty() && ironStore.countItem(Items.IRON_INGOT) == 15),
                "the ingots were never sorted");
        allay.discard();
    }
}
