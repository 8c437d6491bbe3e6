// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The view: placed at the camera entity's eyes, turned as it looks. */
public class Camera {
    public Vec3 position() {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        return entity == null ? Vec3.ZERO : entity.getEyePosition();
    }

    /** Yaw about Y, then pitch about X; with no rotation the view looks along -Z. */
    public Quaternionf rotation() {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        float yRot = entity == null ? 0 : entity.getYRot(), xRot = entity == null ? 0 : entity.getXRot();
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F),
                -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vector3f forwardVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation());
    }
}
