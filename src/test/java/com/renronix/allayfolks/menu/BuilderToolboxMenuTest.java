/*
 * Opens a BuilderToolboxMenu on a freshly placed toolbox block and tests its shift-click moves and
 * slot rules. A tool moves into the first toolbox slot and back out to the player, cobblestone
 * stays in the hotbar, and a toolbox slot accepts only a tool, one per slot.
 */
package com.renronix.allayfolks.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.block.BuilderToolboxBlockEntity;
import com.renronix.allayfolks.registry.ModBlocks;

import java.io.OutputStream;
import java.io.PrintStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The toolbox menu: tools shift-click in one to a slot; anything else stays with the player. */
class BuilderToolboxMenuTest {
    /**
     * JUnit builds a new instance for each test, so each test gets these fields anew from a fresh
     * Launcher world.
     */
    private final StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
    private final ServerLevel level = host.server().overworld();
    private final ServerPlayer player = host.player();

    private BuilderToolboxMenu open() {
        // The inventory is emptied first, so counts such as the pickaxe check below see only what
        // the test put there.
        player.getInventory().clearContent();
        BlockPos at = player.blockPosition().offset(1, 0, 0);
        level.setBlock(at, ModBlocks.BUILDER_TOOLBOX.get().defaultBlockState(), 3);
        BuilderToolboxBlockEntity box = (BuilderToolboxBlockEntity) level.getBlockEntity(at);
        return new BuilderToolboxMenu(1, player.getInventory(), box);
    }

    @Test
    void toolsMoveInOneToASlotAndOtherThingsStayOut() {
        BuilderToolboxMenu menu = open();
        // Menu slots run toolbox slots first and then the player's 27 main inventory slots, so the
        // first hotbar slot comes right after them.
        int hotbar = BuilderToolboxBlockEntity.SLOTS + 27;
        menu.getSlot(hotbar).set(new ItemStack(Items.IRON_PICKAXE));
        menu.getSlot(hotbar + 1).set(new ItemStack(Items.COBBLESTONE, 20));

        menu.quickMoveStack(player, hotbar);
        menu.quickMoveStack(player, hotbar + 1);
        assertTrue(menu.getSlot(0).getItem().is(Items.IRON_PICKAXE));
        assertTrue(menu.getSlot(hotbar).getItem().isEmpty());
        assertEquals(20, menu.getSlot(hotbar + 1).getItem().getCount(), "cobblestone is no tool");

        // And back out to the player.
        menu.quickMoveStack(player, 0);
        assertTrue(menu.getSlot(0).getItem().isEmpty());
        // Counting across the whole inventory confirms the pickaxe reached the player instead of
        // vanishing.
        assertEquals(1, player.getInventory().countItem(Items.IRON_PICKAXE));
    }

    @Test
    void aToolboxSlotTakesOnlyATool() {
        BuilderToolboxMenu menu = open();
        assertTrue(!menu.getSlot(0).mayPlace(new ItemStack(Items.COBBLESTONE)));
        assertTrue(menu.getSlot(0).mayPlace(new ItemStack(Items.SHEARS)));
        assertEquals(1, menu.getSlot(0).getMaxStackSize(new ItemStack(Items.SHEARS)));
    }
}
