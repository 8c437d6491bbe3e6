// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}
