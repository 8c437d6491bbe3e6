// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** A position with a yaw and pitch. */
public record PositionAndRotation(Vec3 position, float yRot, float xRot) {
}
