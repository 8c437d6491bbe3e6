// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The camera's view volume. With no camera in the stand-in, every box counts as visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
