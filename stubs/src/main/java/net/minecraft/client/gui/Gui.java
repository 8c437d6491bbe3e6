// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: the open screen, the HUD's state and the toasts. Nothing is drawn. */
public class Gui {
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private final net.minecraft.client.gui.components.ChatComponent chat = new net.minecraft.client.gui.components.ChatComponent();
    private Screen screen;
    private Overlay overlay;
    private net.minecraft.network.chat.Component overlayMessage;

    public Screen screen() {
        return screen;
    }

    /** Closes the open screen (its removed() runs) and opens the new one at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            Window window = Minecraft.getInstance().getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Overlay overlay() {
        return overlay;
    }

    /** The action bar's message, over the hotbar: the last one set, or null before any. */
    public net.minecraft.network.chat.Component overlayMessage() {
        return overlayMessage;
    }

    public void setOverlayMessage(net.minecraft.network.chat.Component message) {
        overlayMessage = message;
    }

    public net.minecraft.client.gui.components.ChatComponent getChat() {
        return chat;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** The HUD: whether it is hidden (F1), and how high the left and right status bars reach this frame. */
    public static class Hud {
        public int leftHeight = 39;
        public int rightHeight = 39;
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
