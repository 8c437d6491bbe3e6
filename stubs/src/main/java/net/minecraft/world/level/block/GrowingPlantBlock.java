// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

public class GrowingPlantBlock {
}
