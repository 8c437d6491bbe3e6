// Stand-in for Minecraft's keyboard handler: only what the stand-in host needs.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/**
 * Where the keyboard's presses arrive: the device state records the key, an open screen gets the
 * press, and otherwise the key mappings bound to it are held (a press counts a click) or let go.
 */
public class KeyboardHandler {
    /** A key (in the mod's key numbering) went down or came up. */
    public void keyPress(int key, boolean down) {
        InputConstants.setKeyDown(key, down);
        KeyEvent event = new KeyEvent(key, 0, 0);
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            if (down) {
                screen.keyPressed(event);
            } else {
                screen.keyReleased(event);
            }
            if (down) {
                return;
            }
        }
        KeyMapping.set(InputConstants.Type.KEYBOARD.getOrCreate(key), down);
    }

    /** A character was typed: an open screen gets it. */
    public void charTyped(int codepoint) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            screen.charTyped(new net.minecraft.client.input.CharacterEvent(codepoint));
        }
    }
}
