package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.job.CarrierJob;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The carrier carries lights, told by the light their block gives, and nothing else. */
class CarrierTest {

    @Test
    void carriesLights() {
        new JobWorld();
        assertTrue(CarrierJob.carries(new ItemStack(Items.LANTERN)));
        assertTrue(CarrierJob.carries(new ItemStack(Items.TORCH)));
        assertFalse(CarrierJob.carries(new ItemStack(Items.COBBLESTONE)));
        assertFalse(CarrierJob.carries(ItemStack.EMPTY));
    }
}
