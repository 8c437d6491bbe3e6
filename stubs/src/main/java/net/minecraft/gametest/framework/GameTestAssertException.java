// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

public class GameTestAssertException {
}
