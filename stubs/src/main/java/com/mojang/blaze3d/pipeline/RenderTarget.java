// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer the game draws into; here nothing is drawn, so it stays blank. */
public class RenderTarget {
    public int width = 854;
    public int height = 480;
}
