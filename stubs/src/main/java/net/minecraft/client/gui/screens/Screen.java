// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A screen: init(width, height) drops its widgets and runs init(), which adds them again. Clicks,
 * drags, scrolls and keys go to its widgets; Escape closes it.
 */
public class Screen implements GuiEventListener {
    /** Escape, in the key numbering the mod's input code uses. */
    private static final int KEY_ESCAPE = 41;

    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = this.minecraft.font;
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
        // Only the Post init event is sent here, while NeoForge's Screen also posts
        // ScreenEvent.Init.Pre before init() runs.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ScreenEvent.Init.Post(
                this, this.children, this::addRenderableWidget, this::removeWidget));
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        this.clearWidgets();
        this.setFocused((GuiEventListener) null);
        this.init();
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        if (widget instanceof AbstractWidget drawn) {
            this.renderables.add(drawn);
        }
        this.children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        if (widget instanceof AbstractWidget drawn) {
            this.renderables.remove(drawn);
        }
        this.children.remove(widget);
        if (this.focused == widget) {
            this.setFocused((GuiEventListener) null);
        }
    }

    protected void clearWidgets() {
        this.renderables.clear();
        this.children.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (this.focused == listener) {
            return;
        }
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        this.focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(this.renderables)) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws nothing in this stub, unlike Minecraft, whose default background darkens or blurs what
     * lies behind the screen.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, doubleClick)) {
                this.setFocused(child);
                // Dragging starts here for any mouse button, while Minecraft starts it only for
                // the left button.
                this.setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        this.setDragging(false);
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(event.x(), event.y()) && child.mouseReleased(event)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.focused != null && this.dragging && this.focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ESCAPE && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        // Unlike Minecraft, this stub has no Tab or arrow-key focus moves between widgets.
        return this.focused != null && this.focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        return this.focused != null && this.focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }
}
