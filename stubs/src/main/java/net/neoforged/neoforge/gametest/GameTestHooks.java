// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.gametest;

/** Whether game tests are on for this run: set with -Dneoforge.enableGameTest=true. */
public class GameTestHooks {
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}
