package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.PorterJob;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The porter carries a chest's worth for its owner: part stacks are topped up first, and what
 *  its pack can't hold is handed back. */
class PorterTest {

    @Test
    void packsWhatItIsGivenUntilFull() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.allay(world.at(0, 0, 0), world.at(-4, 0, 0), new ItemStack(Items.CHEST));
        PorterJob job = allay.getJob(PorterJob.class);
        assertTrue(PorterJob.isPorterTool(new ItemStack(Items.CHEST)));

        job.pack().setItem(0, new ItemStack(Items.COBBLESTONE, 60));
        assertTrue(job.addToPack(new ItemStack(Items.COBBLESTONE, 10)).isEmpty());
        assertEquals(64, job.pack().getItem(0).getCount());
        assertEquals(6, job.pack().getItem(1).getCount());

        for (int slot = 2; slot < job.size(); slot++) job.pack().setItem(slot, new ItemStack(Items.DIRT, 64));
        ItemStack back = job.addToPack(new ItemStack(Items.COBBLESTONE, 70));
        assertEquals(12, back.getCount());
        allay.discard();
    }
}
