package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The porter, handed a chest, carries a chest's worth for its owner wherever they go. */
class PorterTest {

    @Test
    void carriesWhatItsOwnerPacksAlong() {
        JobWorld world = new JobWorld();
        AbstractModAllay allay = world.tame(world.at(0, 0, 0));
        world.handOver(allay, new ItemStack(Items.CHEST));
        world.host.tick(2);

        // An empty-handed click opens its pack; on the client's pack the owner shift-clicks a stack of cobblestone in.
        world.player.getInventory().setItem(0, new ItemStack(Items.COBBLESTONE, 64));
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        world.host.tick(1);
        ChestMenu pack = assertInstanceOf(ChestMenu.class, Minecraft.getInstance().player.containerMenu);
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(pack.containerId, pack.getRowCount() * 9 + 27, 0,
                ContainerInput.QUICK_MOVE);
        world.host.tick(1);
        world.player.closeContainer();
        assertTrue(world.player.getInventory().getItem(0).isEmpty());

        // The owner walks 20 blocks on; it comes along, and the cobblestone is still in its pack.
        world.walk(20);
        world.host.tick(40);
        assertTrue(allay.distanceTo(world.player) < 8, "left behind " + allay.distanceTo(world.player) + " blocks");
        world.player.interactOn(allay, InteractionHand.MAIN_HAND);
        pack = assertInstanceOf(ChestMenu.class, world.player.containerMenu);
        assertEquals(64, pack.getContainer().countItem(Items.COBBLESTONE));
        world.player.closeContainer();
        allay.discard();
    }
}
