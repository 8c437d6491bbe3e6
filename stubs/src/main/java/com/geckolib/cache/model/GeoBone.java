// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache.model;

import com.geckolib.animation.state.BoneSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A bone of a baked model: name, parent, children, pivot (pixels) and base rotation (radians).
 * {@link #frameSnapshot} holds this frame's animated offsets, or null before the first pose.
 */
public class GeoBone {
    private final String name;
    @Nullable
    private final GeoBone parent;
    private final List<GeoBone> children = new ArrayList<>();
    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;
    private final float baseRotX;
    private final float baseRotY;
    private final float baseRotZ;
    @Nullable
    public BoneSnapshot frameSnapshot;

    public GeoBone(@Nullable GeoBone parent, String name, float pivotX, float pivotY, float pivotZ,
                   float baseRotX, float baseRotY, float baseRotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.baseRotX = baseRotX;
        this.baseRotY = baseRotY;
        this.baseRotZ = baseRotZ;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public String name() {
        return name;
    }

    @Nullable
    public GeoBone parent() {
        return parent;
    }

    public List<GeoBone> children() {
        return children;
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }

    public float baseRotX() {
        return baseRotX;
    }

    public float baseRotY() {
        return baseRotY;
    }

    public float baseRotZ() {
        return baseRotZ;
    }

    public void translateToPivotPoint(PoseStack poseStack) {
        poseStack.translate(this.pivotX / 16.0F, this.pivotY / 16.0F, this.pivotZ / 16.0F);
    }

    public void translateAwayFromPivotPoint(PoseStack poseStack) {
        poseStack.translate(-this.pivotX / 16.0F, -this.pivotY / 16.0F, -this.pivotZ / 16.0F);
    }
}
