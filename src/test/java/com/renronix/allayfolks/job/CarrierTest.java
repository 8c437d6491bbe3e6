package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The carrier carries lights, told by the light their block gives, and nothing else. */
class CarrierTest {

    @Test
    void carriesALanternAfterItsOwner() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.tame(world.at(0, 0, 0));
        world.home(allay, world.at(-4, 0, 0));
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(CarrierJob.class)));
        world.handOver(allay, new ItemStack(Items.LANTERN));

        // The owner walks 20 blocks on; it comes along with the lantern.
        world.walk(20);
        world.host.tick(40);
        assertTrue(allay.getMainHandItem().is(Items.LANTERN), allay.getMainHandItem().toString());
        assertTrue(allay.distanceTo(world.player) < 4, "left behind " + allay.distanceTo(world.player) + " blocks");
        allay.discard();
    }

    @Test
    void carriesLights() {
        new JobWorld();
        assertTrue(CarrierJob.carries(new ItemStack(Items.LANTERN)));
        assertTrue(CarrierJob.carries(new ItemStack(Items.TORCH)));
        assertFalse(CarrierJob.carries(new ItemStack(Items.COBBLESTONE)));
        assertFalse(CarrierJob.carries(ItemStack.EMPTY));
    }
}
