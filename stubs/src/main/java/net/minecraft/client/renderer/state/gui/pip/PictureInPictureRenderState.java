// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.state.gui.pip;

import javax.annotation.Nullable;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Something a screen draws into its own texture and then shows in a box. */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    @Nullable
    ScreenRectangle scissorArea();

    @Nullable
    ScreenRectangle bounds();

    /** The box, cut to the scissor area when there is one. */
    @Nullable
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, @Nullable ScreenRectangle scissorArea) {
        ScreenRectangle box = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea == null ? box : scissorArea.intersection(box);
    }
}
