// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens.worldselection;

/** Opens and creates worlds. The stand-in has no saves, so a world that can't be opened runs onFail. */
public class WorldOpenFlows {
    public void openWorld(String levelId, Runnable onFail) {
        onFail.run();
    }
}
