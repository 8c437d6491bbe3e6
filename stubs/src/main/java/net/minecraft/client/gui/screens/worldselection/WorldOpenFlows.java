// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens.worldselection;

/** Opens and creates worlds. The stand-in has no saves, so a world that can't be opened runs onFail. */
public class WorldOpenFlows {
    public void openWorld(String levelId, Runnable onFail) {
        onFail.run();
    }

    /** Creates and opens a new world; the stand-in client keeps no saves and runs no world, so nothing opens. */
    public void createFreshLevel(String levelName, net.minecraft.world.level.LevelSettings settings,
            net.minecraft.world.level.levelgen.WorldOptions options,
            java.util.function.Function<net.minecraft.core.HolderLookup.Provider, net.minecraft.world.level.levelgen.WorldDimensions> dimensions,
            net.minecraft.client.gui.screens.Screen lastScreen) {
    }
}
