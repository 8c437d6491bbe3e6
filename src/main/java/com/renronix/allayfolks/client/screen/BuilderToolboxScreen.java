/*
 * Draws the toolbox menu's window: a basic-paper background sized to the menu, an 18-pixel frame
 * behind every slot, and both labels in the shared text colour without a shadow.
 */
package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.menu.BuilderToolboxMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** The builder's toolbox: its row of tool slots above the player's inventory, on the basic paper. */
public class BuilderToolboxScreen extends AbstractContainerScreen<BuilderToolboxMenu> {
    /** The hotbar sits at y 108, so 108 + 18 + 6 closes the window under it. */
    private static final int HEIGHT = 132;

    public BuilderToolboxScreen(BuilderToolboxMenu menu, Inventory inventory, Component title) {
        // 176 by HEIGHT becomes imageWidth and imageHeight, which the background blits below use
        // as the window's size.
        super(menu, inventory, title, 176, HEIGHT);
        // 132 - 94 = 38, just above the inventory rows at 50.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass draws first, so the window and slot frames drawn after it sit on top.
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("basic", "window"),
                this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        for (Slot slot : this.menu.slots) {
            // A slot's x and y mark its 16-pixel item's corner, so starting one pixel back and
            // drawing 18 pixels leaves a one-pixel border; a slot at x 8 gets a frame from 7 to
            // 24.
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite("basic", "slot"),
                    this.leftPos + slot.x - 1, this.topPos + slot.y - 1, 18, 18);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // ARGB.opaque forces full alpha on the shared colour, and false draws the text without a
        // drop shadow.
        graphics.text(this.font, this.title, this.titleLabelX, this.titleLabelY, ARGB.opaque(AllayGui.TEXT), false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY,
                ARGB.opaque(AllayGui.TEXT), false);
    }
}
