// Stand-in for Minecraft's mouse handler: only what the stand-in host needs.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/**
 * Where the mouse's buttons arrive (1 left, 2 middle, 3 right): an open screen gets the click at
 * the cursor; otherwise the key mappings bound to the button are held (a press counts a click)
 * or let go.
 */
public class MouseHandler {
    private double xpos;
    private double ypos;

    /** The cursor moved to this point of the GUI. */
    public void moveTo(double x, double y) {
        xpos = x;
        ypos = y;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onPress(int button, boolean down) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(xpos, ypos, new MouseButtonInfo(button, 0));
            if (down) {
                screen.mouseClicked(event, false);
            } else {
                screen.mouseReleased(event);
            }
            return;
        }
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), down);
    }
}
