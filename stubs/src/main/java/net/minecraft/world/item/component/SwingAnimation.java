// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.component;

/** How an arm swing is shown; the stand-in shows none, so there is one plain kind. */
public class SwingAnimation {
    public static final SwingAnimation DEFAULT = new SwingAnimation();
}
