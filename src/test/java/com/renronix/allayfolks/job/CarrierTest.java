package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.menu.AllayMenu;
import com.renronix.allayfolks.registry.ModItems;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The carrier carries lights, told by the light their block gives, and nothing else. */
class CarrierTest {

    @Test
    void carriesALanternAfterItsOwner() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.tame(world.at(0, 0, 0));
        world.use(new ItemStack(ModItems.ALLAY_DOOR.get()), world.at(-4, -1, 0), Direction.UP);
        world.menu(allay, AllayMenu.SET_HOME);
        world.use(ItemStack.EMPTY, world.at(-4, 0, 0), Direction.UP);
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(CarrierJob.class)));
        world.holdKey(true);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LANTERN));
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        world.holdKey(false);

        // The owner walks 20 blocks on; it comes along with the lantern.
        for (int step = 0; step < 100; step++) {
            world.player.snapTo(world.player.getX(), world.player.getY(), world.player.getZ() + 0.2, 0f, 0f);
            world.host.tick(1);
        }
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
