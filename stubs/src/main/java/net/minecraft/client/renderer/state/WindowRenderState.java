// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.state;

/** The window's part of a frame: the line width that suits its size. */
public class WindowRenderState {
    public float appropriateLineWidth = 1.0F;
}
