// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

public class WorldgenRandom {
}
