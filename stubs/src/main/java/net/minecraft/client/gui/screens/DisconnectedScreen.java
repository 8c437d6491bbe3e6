// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen {
}
