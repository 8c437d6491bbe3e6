// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.lighting;

/** A level's block and sky light. */
public class LevelLightEngine {
}
