// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** A path of positions an entity is moved along on the client; the last one is where it ends. */
public record PositionPath(Vec3 endPosition) {
}
