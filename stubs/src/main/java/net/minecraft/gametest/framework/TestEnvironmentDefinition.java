// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

/** The world settings a batch of game tests runs in; the stand-in holds none. */
public interface TestEnvironmentDefinition<SavedDataType> {
}
