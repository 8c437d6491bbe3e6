// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.model.geom;

/** Where a model part sits in its parent (pixels), how it is turned (radians) and scaled. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale,
        float zScale) {
    public static final PartPose ZERO = offsetAndRotation(0, 0, 0, 0, 0, 0);

    public static PartPose offset(float x, float y, float z) {
        return offsetAndRotation(x, y, z, 0, 0, 0);
    }

    public static PartPose rotation(float xRot, float yRot, float zRot) {
        return offsetAndRotation(0, 0, 0, xRot, yRot, zRot);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot, 1, 1, 1);
    }
}
