package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.RepairerJob;
import com.renronix.allayfolks.menu.AllayMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The repairer takes worn gear from its work chest to an anvil, mends it with the chest's material and brings it back. */
class RepairerTest {

    @Test
    void mendsAWornSwordFromItsChest() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.ANVIL.defaultBlockState());
        Container work = (Container) world.level.getBlockEntity(chest);
        ItemStack worn = new ItemStack(Items.IRON_SWORD);
        worn.setDamageValue(10);
        work.setItem(0, worn);
        work.setItem(1, new ItemStack(Items.IRON_INGOT, 4));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_INGOT));
        // Its job isn't known by the ingot: the player picks it from the menu.
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(RepairerJob.class)));
        world.workChest(allay, chest);

        assertTrue(world.tickUntil(3200, () -> {
            for (int slot = 0; slot < work.getContainerSize(); slot++)
                if (work.getItem(slot).is(Items.IRON_SWORD) && work.getItem(slot).getDamageValue() < 10) return true;
            return false;
        }), "the sword never came back mended");
        allay.discard();
    }

    @Test
    void mendsAFellowsSecondWornPieceWhenNothingMendsTheFirst() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(world.at(3, 0, 0), Blocks.ANVIL.defaultBlockState());
        ((Container) world.level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        // A fellow's backpack holds a worn-out diamond sword, which nothing here mends, then a worn-out iron one:
        // the player shift-clicks them in from the hotbar on its screen.
        AbstractModAllay fellow = world.tame(world.at(2, 0, 3));
        world.handOver(fellow, ItemStack.EMPTY);
        AllayMenu menu = (AllayMenu) world.player.containerMenu;
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, AllayMenu.PAGE + 2);
        world.host.tick(2);
        for (Item kind : List.of(Items.DIAMOND_SWORD, Items.IRON_SWORD)) {
            ItemStack sword = new ItemStack(kind);
            sword.setDamageValue(sword.getMaxDamage() - 1);
            world.player.getInventory().setItem(0, sword);
            // Hotbar slot 0 comes after her nine backpack slots and the player's 27 pack slots.
            menu.quickMoveStack(world.player, AllayMenu.BACKPACK_START + 9 + 27);
        }
        world.player.closeContainer();
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_INGOT));
        world.menu(allay, AllayMenu.JOB + allay.jobs().indexOf(allay.getJob(RepairerJob.class)));
        world.workChest(allay, chest);

        // It takes the iron one, which the chest's ingots mend, and leaves the diamond one with its fellow.
        assertTrue(world.tickUntil(800, () -> allay.getBackpack().getItems().stream()
                .anyMatch(s -> s.is(Items.IRON_SWORD) && s.getDamageValue() < s.getMaxDamage() - 1)), "the iron sword was never mended");
        assertEquals(1, fellow.getBackpack().countItem(Items.DIAMOND_SWORD), "the diamond sword was taken");
        allay.discard();
        fellow.discard();
    }
}
