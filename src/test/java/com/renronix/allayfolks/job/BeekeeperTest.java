/*
 * Tests that a beekeeper allay harvests honey only from a beehive at full honey level. Two glass
 * bottles are moved into a chest through the chest's real menu. Two hives are then placed, one at
 * level 5 and one at level 2. After that, the allay is tied to the chest. The test waits until a
 * honey bottle shows up in the chest, then checks that only the full hive was emptied and only one
 * bottle was filled.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The beekeeper bottles the honey of a full hive with a bottle the player put in its chest through the chest's
 * menu, and leaves a half-full one be.
 */
class BeekeeperTest {

    @Test
    void bottlesAFullHiveOnly() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos full = world.at(4, 0, 0);
        BlockPos half = world.at(4, 0, 3);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        // The player opens the chest with a right click and shift-clicks two bottles in from their inventory.
        world.player.getInventory().setItem(9, new ItemStack(Items.GLASS_BOTTLE, 2));
        // An empty-handed use on the chest opens its menu, and the tick brings that menu to the
        // client.
        world.use(ItemStack.EMPTY, chest, Direction.UP);
        world.host.tick(1);
        ChestMenu menu = assertInstanceOf(ChestMenu.class, Minecraft.getInstance().player.containerMenu);
        // In a chest menu the player's main inventory comes right after the chest's slots, so
        // index rows times 9 is that inventory's slot 9. For a three-row chest that is 27, where
        // the two bottles were placed, and QUICK_MOVE shift-clicks the whole stack in.
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, menu.getRowCount() * 9, 0,
                ContainerInput.QUICK_MOVE);
        world.host.tick(1);
        Minecraft.getInstance().player.closeContainer();
        world.host.tick(1);
        // The chest's block entity is read as a Container so its items can be counted before and
        // after the job.
        Container box = (Container) world.level.getBlockEntity(chest);
        assertEquals(2, box.countItem(Items.GLASS_BOTTLE));
        // A beehive's honey level runs from 0 to 5, so level 5 is full and ready to harvest, while
        // level 2 is not.
        world.set(full, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 5));
        world.set(half, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 2));
        // The allay stands near the chest with its home at (-4, 0, 0) and is handed a glass
        // bottle.
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.GLASS_BOTTLE));
        world.workChest(allay, chest);

        // The wait gives up after 1200 ticks, which yields false and a failure message.
        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.HONEY_BOTTLE) > 0), "no honey came home");
        assertEquals(0, world.level.getBlockState(full).getValue(BeehiveBlock.HONEY_LEVEL));
        assertEquals(2, world.level.getBlockState(half).getValue(BeehiveBlock.HONEY_LEVEL));
        // A single honey bottle shows that only the one full hive was harvested.
        assertEquals(1, box.countItem(Items.HONEY_BOTTLE));
        allay.discard();
    }
}
