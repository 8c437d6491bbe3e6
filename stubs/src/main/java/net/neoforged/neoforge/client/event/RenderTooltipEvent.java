// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a tooltip is drawn; its place and font can change. */
public abstract class RenderTooltipEvent extends Event {
    private final ItemStack itemStack;
    private final GuiGraphicsExtractor graphics;
    private final List<ClientTooltipComponent> components;
    protected int x;
    protected int y;
    protected Font font;

    protected RenderTooltipEvent(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, Font font,
            List<ClientTooltipComponent> components) {
        this.itemStack = itemStack;
        this.graphics = graphics;
        this.x = x;
        this.y = y;
        this.font = font;
        this.components = components;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public GuiGraphicsExtractor getGraphics() {
        return graphics;
    }

    public List<ClientTooltipComponent> getComponents() {
        return components;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Font getFont() {
        return font;
    }

    public static class Pre extends RenderTooltipEvent implements ICancellableEvent {
        private final ClientTooltipPositioner positioner;

        public Pre(ItemStack itemStack, GuiGraphicsExtractor graphics, int x, int y, Font font,
                List<ClientTooltipComponent> components, ClientTooltipPositioner positioner) {
            super(itemStack, graphics, x, y, font, components);
            this.positioner = positioner;
        }

        public ClientTooltipPositioner getTooltipPositioner() {
            return positioner;
        }

        /**
         * Only x can be moved here, since this stub has no setY or setFont, unlike NeoForge, whose
         * Pre event lets both of those be changed as well.
         */
        public void setX(int x) {
            this.x = x;
        }

    }
}
