// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
