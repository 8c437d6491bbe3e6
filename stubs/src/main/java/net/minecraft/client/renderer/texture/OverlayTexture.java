// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.texture;

/** The hurt/white-flash overlay, packed as u | v << 16. */
public final class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    private OverlayTexture() {
    }

    public static int pack(int u, int v) {
        return u | v << 16;
    }
}
