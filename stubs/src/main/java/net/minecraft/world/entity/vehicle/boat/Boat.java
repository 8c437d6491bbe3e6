// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.vehicle.boat;

public class Boat {
}
