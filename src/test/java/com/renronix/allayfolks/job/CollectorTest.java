package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CollectorJob;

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
        BlockPos work = world.at(0, 0, 0);
        BlockPos irons = world.at(3, 0, 0);
        BlockPos dirts = world.at(-3, 0, 0);
        for (BlockPos pos : new BlockPos[]{work, irons, dirts}) world.set(pos, Blocks.CHEST.defaultBlockState());
        Container workChest = (Container) world.level.getBlockEntity(work);
        workChest.setItem(0, new ItemStack(Items.IRON_INGOT, 5));
        ((Container) world.level.getBlockEntity(irons)).setItem(4, new ItemStack(Items.IRON_INGOT, 10));
        ((Container) world.level.getBlockEntity(dirts)).setItem(0, new ItemStack(Items.DIRT, 64));

        AbstractModAllay allay = world.allay(world.at(0, 0, 2), world.at(0, 0, -8), new ItemStack(Items.HOPPER));
        allay.chooseJob("collector", world.player);
        allay.setWorkChest(work);
        CollectorJob job = allay.getJob(CollectorJob.class);

        CollectorJob.Sort sort = job.findSort(world.level, work, workChest);
        assertNotNull(sort);
        assertEquals(Items.IRON_INGOT, sort.item());
        assertEquals(irons, sort.to());
        allay.discard();
    }
}
