// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.state.level;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Where the camera was for a frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Quaternionf orientation = new Quaternionf();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public float cameraEntityPartialTicks;
    @Nullable
    public Frustum cullFrustum;
}
