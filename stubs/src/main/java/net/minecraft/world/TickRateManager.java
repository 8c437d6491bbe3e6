// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

/** A level's tick rate: ticks run normally unless the game is frozen. */
public class TickRateManager {
    protected boolean frozen;

    public boolean runsNormally() {
        return !frozen;
    }
}
