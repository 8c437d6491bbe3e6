package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.renronix.allayfolks.entity.AbstractModAllay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** A job's settings, set on the allay's screen as a player sets them: the farmer leaves a crop marked skipped. */
class JobSettingsTest {
    private final Minecraft minecraft = Minecraft.getInstance();

    @Test
    void theFarmerLeavesACropMarkedSkipped() {
        JobWorld world = new JobWorld();
        BlockPos chest = world.at(0, 0, 0);
        BlockPos wheat = world.at(3, 0, 0);
        BlockPos carrots = world.at(3, 0, 2);
        world.set(chest, Blocks.CHEST.defaultBlockState());
        world.set(wheat.below(), Blocks.FARMLAND.defaultBlockState());
        world.set(carrots.below(), Blocks.FARMLAND.defaultBlockState());
        world.set(wheat, ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        world.set(carrots, ((CropBlock) Blocks.CARROTS).getStateForAge(7));
        AbstractModAllay allay = world.allay(world.at(1, 0, 2), world.at(-4, 0, 0), new ItemStack(Items.IRON_HOE));
        world.workChest(allay, chest);

        // The allay's screen, its job page and settings panel; the switch to list only what grows in
        // its area (carrots, then wheat), a click on the wheat's row to skip it, the switch back;
        // Escape closes the panel, and the screen is left on its first tab, as it opened.
        world.handOver(allay, ItemStack.EMPTY);
        AbstractWidget job = widget("screen.allayfolks.allay.manage_job");
        click(job.getX() + 1, job.getY() + 1);
        AbstractWidget settings = widget("screen.allayfolks.allay.job_settings");
        click(settings.getX() + 1, settings.getY() + 1);
        world.host.tick(2);
        // The screen's corner is 25 px left of and 81 px above the button; the panel sits 18 px in
        // from it, its two switches under a 15 px title, then the search row, then the list.
        int x = settings.getX() - 25 + 18;
        int toggles = settings.getY() - 81 + 18 + 15;
        int search = toggles + 2 * 12 + 2;
        click(x + 150, search + 6);
        click(x + 30, search + 14 + 12 + 6);
        click(x + 150, search + 6);
        minecraft.keyboardHandler.keyPress(41, true);
        minecraft.keyboardHandler.keyPress(41, false);
        click(settings.getX() - 25 + 20, settings.getY() - 81 - 10);
        world.host.tick(2);
        world.player.closeContainer();

        Container box = (Container) world.level.getBlockEntity(chest);
        assertTrue(world.tickUntil(1200, () -> box.countItem(Items.CARROT) > 0), "the carrots never came home");
        assertEquals(((CropBlock) Blocks.WHEAT).getStateForAge(7), world.level.getBlockState(wheat));
        allay.discard();
    }

    private AbstractWidget widget(String label) {
        String text = Component.translatable(label).getString();
        for (GuiEventListener child : List.copyOf(minecraft.gui.screen().children())) {
            if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals(text)) return widget;
        }
        throw new AssertionError("no " + text + " on " + minecraft.gui.screen());
    }

    private void click(double x, double y) {
        minecraft.mouseHandler.moveTo(x, y);
        minecraft.mouseHandler.onPress(1, true);
        minecraft.mouseHandler.onPress(1, false);
    }
}
