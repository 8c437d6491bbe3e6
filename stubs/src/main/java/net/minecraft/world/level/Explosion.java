// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

public interface Explosion {
    /** Where it went off. */
    net.minecraft.world.phys.Vec3 center();

    /** The entity that went off, as a creeper does; null when none did. */
    @javax.annotation.Nullable
    net.minecraft.world.entity.Entity getDirectSourceEntity();
}
