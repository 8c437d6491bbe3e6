// Stand-in for Minecraft (Blaze3D): only what Allay Folks calls.
package com.mojang.blaze3d.platform;

/** The game window's size and GUI scale; nothing is shown. */
public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int windowLeft() {
        return 0;
    }

    public int windowTop() {
        return 0;
    }

    public double getGuiScale() {
        return guiScale;
    }

    /** The width in GUI pixels, rounded up. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
