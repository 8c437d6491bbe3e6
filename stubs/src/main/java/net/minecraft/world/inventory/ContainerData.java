// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

public interface ContainerData {
}
