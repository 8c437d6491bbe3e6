// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import org.joml.Vector3f;

/** Packing and unpacking of 0xAARRGGBB colours. */
public final class ARGB {
    private ARGB() {
    }

    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    public static int color(int a, int r, int g, int b) { return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF; }
    /** The rgb of a colour with a new alpha. */
    public static int color(int a, int rgb) { return (a & 0xFF) << 24 | rgb & 0xFFFFFF; }
    public static int opaque(int rgb) { return rgb | 0xFF000000; }
    public static int as8BitChannel(float v) { return Mth.floor(v * 255.0F); }
    public static int colorFromFloat(float a, float r, float g, float b) {
        return color(as8BitChannel(a), as8BitChannel(r), as8BitChannel(g), as8BitChannel(b));
    }
    public static int colorFromVector3f(Vector3f v) { return colorFromFloat(1.0F, v.x(), v.y(), v.z()); }
    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f(red(rgb) / 255.0F, green(rgb) / 255.0F, blue(rgb) / 255.0F);
    }
    public static int toABGR(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16; }
}
