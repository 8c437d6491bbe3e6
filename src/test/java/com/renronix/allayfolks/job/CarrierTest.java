package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.CarrierJob;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.world.inventory.ContainerInput;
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
        // Chosen, with nothing to carry yet, it puts on the carrier's clothes (outfit 13).
        assertTrue(world.tickUntil(100, () -> allay.getOutfit() == 13), "a chosen carrier wears outfit " + allay.getOutfit());
        world.handOver(allay, new ItemStack(Items.LANTERN));

        // The owner walks 20 blocks on; it comes along with the lantern.
        world.walk(20);
        world.host.tick(40);
        assertTrue(allay.getMainHandItem().is(Items.LANTERN), allay.getMainHandItem().toString());
        assertTrue(allay.distanceTo(world.player) < 4, "left behind " + allay.distanceTo(world.player) + " blocks");
        allay.discard();
    }

    @Test
    void goesHomeOnceItsLanternIsShiftClickedOutOfItsScreen() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.tame(world.at(0, 0, 0));
        world.home(allay, world.at(-4, 0, 0));
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(CarrierJob.class)));
        world.menu(allay, AllayMenu.FOLLOW);

        // On its screen's job page the owner puts a lantern from the hotbar into its carry slot.
        world.player.getInventory().setItem(1, new ItemStack(Items.LANTERN));
        int menu = openJobPage(world, allay);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu, 39, 0, ContainerInput.PICKUP);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu, AllayMenu.CARRY_SLOT, 0, ContainerInput.PICKUP);
        world.host.tick(2);
        world.player.closeContainer();
        world.walk(20);

        // Far from home, the owner shift-clicks the lantern back out: it goes home.
        menu = openJobPage(world, allay);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu, AllayMenu.CARRY_SLOT, 0, ContainerInput.QUICK_MOVE);
        world.host.tick(2);
        world.player.closeContainer();
        assertTrue(world.player.getInventory().hasAnyMatching(stack -> stack.is(Items.LANTERN)));
        assertTrue(world.tickUntil(400, () -> allay.distanceToSqr(world.at(-4, 0, 0).getCenter()) < 16),
                "it didn't go home: " + allay.position());
        allay.discard();
    }

    /** Opens its screen with an empty hand and the interact key held, on the job page; gives the menu's id. */
    private static int openJobPage(JobWorld world, AbstractModAllay allay) {
        world.handOver(allay, ItemStack.EMPTY);
        int menu = world.player.containerMenu.containerId;
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu, AllayMenu.PAGE + 2 + AllayMenu.GROUP_JOB);
        world.host.tick(2);
        return menu;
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
