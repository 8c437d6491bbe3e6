// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.vehicle.minecart;

public class AbstractMinecart {
}
