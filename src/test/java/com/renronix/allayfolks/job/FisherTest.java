package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.FisherJob;
import com.renronix.allayfolks.entity.job.FisherSettings;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The fisher fishes with a rod and sorts its catch into fish, junk and treasure. */
class FisherTest {

    @Test
    void fishesWithARodAndSortsTheCatch() {
        new JobWorld();
        assertTrue(FisherJob.isFisherTool(new ItemStack(Items.FISHING_ROD)));
        assertFalse(FisherJob.isFisherTool(new ItemStack(Items.STICK)));
        // A worn rod on the line is junk; a saddle is treasure.
        assertEquals(FisherSettings.JUNK, FisherSettings.kindOf(new ItemStack(Items.FISHING_ROD)));
        assertEquals(FisherSettings.TREASURE, FisherSettings.kindOf(new ItemStack(Items.SADDLE)));
    }
}
