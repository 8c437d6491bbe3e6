// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

public interface Explosion {
    /** Where it went off. */
    net.minecraft.world.phys.Vec3 center();
}
