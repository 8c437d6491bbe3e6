// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.components;

/** The F3 debug screen; there is no window to show it in. */
public class DebugScreenOverlay {
    public boolean showDebugScreen() {
        return false;
    }
}
