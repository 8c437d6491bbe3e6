// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

/** Told what becomes of a game test. */
public interface GameTestListener {
    void testStructureLoaded(GameTestInfo test);

    void testPassed(GameTestInfo test, GameTestRunner runner);

    void testFailed(GameTestInfo test, GameTestRunner runner);

    void testAddedForRerun(GameTestInfo old, GameTestInfo fresh, GameTestRunner runner);
}
