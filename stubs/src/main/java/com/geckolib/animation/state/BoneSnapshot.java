// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.state;

import com.geckolib.cache.model.GeoBone;

/**
 * One frame's animated pose of a bone: rotation offsets (radians), translation (pixels), scale,
 * and whether the bone and its children are drawn.
 */
public class BoneSnapshot {
    private final GeoBone bone;
    private float rotX;
    private float rotY;
    private float rotZ;
    private float translateX;
    private float translateY;
    private float translateZ;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;
    private boolean hidden;
    private boolean childrenHidden;

    public BoneSnapshot(GeoBone bone) {
        this.bone = bone;
    }

    public GeoBone getBone() {
        return bone;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }

    public void setRotX(float rotX) {
        this.rotX = rotX;
    }

    public void setRotY(float rotY) {
        this.rotY = rotY;
    }

    public void setRotZ(float rotZ) {
        this.rotZ = rotZ;
    }

    public void setRotation(float x, float y, float z) {
        this.rotX = x;
        this.rotY = y;
        this.rotZ = z;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    public float getTranslateZ() {
        return translateZ;
    }

    public void setTranslateX(float translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(float translateY) {
        this.translateY = translateY;
    }

    public void setTranslateZ(float translateZ) {
        this.translateZ = translateZ;
    }

    public void setTranslation(float x, float y, float z) {
        this.translateX = x;
        this.translateY = y;
        this.translateZ = z;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getScaleZ() {
        return scaleZ;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public void setScaleZ(float scaleZ) {
        this.scaleZ = scaleZ;
    }

    public void setScale(float x, float y, float z) {
        this.scaleX = x;
        this.scaleY = y;
        this.scaleZ = z;
    }

    public BoneSnapshot skipRender(boolean skip) {
        this.hidden = skip;
        return this;
    }

    public BoneSnapshot skipChildrenRender(boolean skip) {
        this.childrenHidden = skip;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean areChildrenHidden() {
        return childrenHidden;
    }
}
