// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model.cuboid;

import com.geckolib.cache.model.GeoQuad;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

/** A box of a bone: its faces, pivot (pixels), rotation (radians) and size (pixels). */
public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(this.pivot.x() / 16.0F, this.pivot.y() / 16.0F, this.pivot.z() / 16.0F);
    }

    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-this.pivot.x() / 16.0F, -this.pivot.y() / 16.0F, -this.pivot.z() / 16.0F);
    }

    /** Draws the cube's faces (drawing does nothing here). */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int colour) {
    }
}
