// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.util;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/** Pose-stack helpers for drawing bones. */
public final class RenderUtil {
    private RenderUtil() {
    }

    /** Rotates by Z, then Y, then X (radians), skipping zero angles. */
    public static void optionalRotateZYX(PoseStack poseStack, float zRot, float yRot, float xRot) {
        if (zRot != 0.0F) {
            poseStack.rotate(new Quaternionf().rotationZ(zRot));
        }
        if (yRot != 0.0F) {
            poseStack.rotate(new Quaternionf().rotationY(yRot));
        }
        if (xRot != 0.0F) {
            poseStack.rotate(new Quaternionf().rotationX(xRot));
        }
    }

    /** Moves the pose to the bone: about its pivot, by its base rotation plus this frame's offsets. */
    public static void prepMatrixForBoneAndUpdateListeners(PoseStack poseStack, GeoBone bone, RenderPassInfo<?> renderPassInfo) {
        bone.translateToPivotPoint(poseStack);
        float rotX = bone.baseRotX();
        float rotY = bone.baseRotY();
        float rotZ = bone.baseRotZ();
        if (bone.frameSnapshot != null) {
            poseStack.translate(-bone.frameSnapshot.getTranslateX() / 16.0F, bone.frameSnapshot.getTranslateY() / 16.0F,
                    bone.frameSnapshot.getTranslateZ() / 16.0F);
            rotX += bone.frameSnapshot.getRotX();
            rotY += bone.frameSnapshot.getRotY();
            rotZ += bone.frameSnapshot.getRotZ();
        }
        optionalRotateZYX(poseStack, rotZ, rotY, rotX);
        if (bone.frameSnapshot != null) {
            poseStack.scale(bone.frameSnapshot.getScaleX(), bone.frameSnapshot.getScaleY(), bone.frameSnapshot.getScaleZ());
        }
        bone.translateAwayFromPivotPoint(poseStack);
    }
}
