// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
