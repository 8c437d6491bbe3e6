// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.navigation;

/** A rectangle on the screen in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() {
        return left + width;
    }

    public int bottom() {
        return top + height;
    }

    public boolean containsPoint(int x, int y) {
        return x >= left && x < right() && y >= top && y < bottom();
    }

    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left);
        int t = Math.max(top, other.top);
        int r = Math.min(right(), other.right());
        int b = Math.min(bottom(), other.bottom());
        return new ScreenRectangle(l, t, Math.max(0, r - l), Math.max(0, b - t));
    }
}
