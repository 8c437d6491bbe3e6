// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.phys;

public class Vec2 {
}
