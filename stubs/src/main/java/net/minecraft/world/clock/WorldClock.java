// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.clock;

/** A clock that counts a world's ticks (the overworld's day). */
public class WorldClock {
}
