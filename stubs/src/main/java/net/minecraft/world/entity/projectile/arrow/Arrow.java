// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.projectile.arrow;

public class Arrow {
}
