// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.render.pip;

public class PictureInPictureRenderer<T> {
}
