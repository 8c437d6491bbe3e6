// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** A notice in the top right corner; the manager updates it until it asks to hide. */
public interface Toast {
    Object NO_TOKEN = new Object();

    Visibility getWantedVisibility();

    void update(ToastManager toasts, long time);

    void extractRenderState(GuiGraphicsExtractor graphics, Font font, long time);

    default Object getToken() {
        return NO_TOKEN;
    }

    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    enum Visibility {
        SHOW,
        HIDE
    }
}
