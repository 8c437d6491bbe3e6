// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.biome;

public class BiomeSource {
}
