// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

/** Something drawn over everything, such as the loading overlay. */
public class Overlay {
}
