// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

/** The dimensions a new world is generated with; the stand-in generates none, so it holds nothing. */
public class WorldDimensions {
}
