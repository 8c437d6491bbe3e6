package com.renronix.allayfolks.client.renderer;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.cache.model.cuboid.GeoCube;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Bone access for the renderer layers.
 *
 * The base rotation sits on the {@link GeoBone}; the animated rotation offsets, translation,
 * scale and hide flag sit in its frame {@link BoneSnapshot}. Without a snapshot the bone's
 * base values are used with no translation and unit scale.
 */
public final class Bones {

    private Bones() {
    }

    /** The cubes of the bone; bones that are not cuboid have none. */
    public static List<GeoCube> cubes(GeoBone bone) {
        return (Object) bone instanceof CuboidGeoBone cuboid ? List.of(cuboid.cubes) : List.of();
    }

    /**
     * Rotation adds the base rotation to the animated offset. Without a snapshot, the base
     * rotation alone is used.
     */
    public static float rotX(GeoBone bone) {
        return bone.baseRotX() + (bone.frameSnapshot != null ? bone.frameSnapshot.getRotX() : 0);
    }

    public static float rotY(GeoBone bone) {
        return bone.baseRotY() + (bone.frameSnapshot != null ? bone.frameSnapshot.getRotY() : 0);
    }

    public static float rotZ(GeoBone bone) {
        return bone.baseRotZ() + (bone.frameSnapshot != null ? bone.frameSnapshot.getRotZ() : 0);
    }

    /**
     * Unit scale when the bone has no snapshot.
     */
    public static float scaleX(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getScaleX() : 1.0F;
    }

    public static float scaleY(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getScaleY() : 1.0F;
    }

    public static float scaleZ(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getScaleZ() : 1.0F;
    }

    /**
     * Translation is zero when the bone has no snapshot.
     */
    public static float posX(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getTranslateX() : 0;
    }

    public static float posY(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getTranslateY() : 0;
    }

    public static float posZ(GeoBone bone) {
        return bone.frameSnapshot != null ? bone.frameSnapshot.getTranslateZ() : 0;
    }

    /**
     * A bone without a snapshot is never hidden.
     */
    public static boolean hidden(GeoBone bone) {
        return bone.frameSnapshot != null && bone.frameSnapshot.isHidden();
    }

    /** The pose of the named bone, or null when there is no snapshot for it. */
    @Nullable
    public static Pose pose(BoneSnapshots snapshots, String boneName) {
        // Callers must handle null when the bone has no snapshot this frame.
        return snapshots.get(boneName).map(Pose::new).orElse(null);
    }

    /** A bone's pose whose setters write into its snapshot; rotations include the bone's base rotation. */
    public static final class Pose {

        private final BoneSnapshot snapshot;
        private final GeoBone bone;

        /**
         * Poses are only made by Bones.pose.
         */
        Pose(BoneSnapshot snapshot) {
            this.snapshot = snapshot;
            this.bone = snapshot.getBone();
        }

        public GeoBone bone() {
            return bone;
        }

        public float getRotX() {
            return bone.baseRotX() + snapshot.getRotX();
        }

        public float getRotY() {
            return bone.baseRotY() + snapshot.getRotY();
        }

        public float getRotZ() {
            return bone.baseRotZ() + snapshot.getRotZ();
        }

        /**
         * The base rotation is subtracted, so setRotX(v) followed by getRotX() returns v.
         */
        public void setRotX(float value) {
            snapshot.setRotX(value - bone.baseRotX());
        }

        public void setRotY(float value) {
            snapshot.setRotY(value - bone.baseRotY());
        }

        public void setRotZ(float value) {
            snapshot.setRotZ(value - bone.baseRotZ());
        }

        public float getPosX() {
            return snapshot.getTranslateX();
        }

        public float getPosY() {
            return snapshot.getTranslateY();
        }

        public float getPosZ() {
            return snapshot.getTranslateZ();
        }

        public void setPosX(float value) {
            snapshot.setTranslateX(value);
        }

        public void setPosY(float value) {
            snapshot.setTranslateY(value);
        }

        public void setPosZ(float value) {
            snapshot.setTranslateZ(value);
        }

        public float getScaleX() {
            return snapshot.getScaleX();
        }

        public float getScaleY() {
            return snapshot.getScaleY();
        }

        public float getScaleZ() {
            return snapshot.getScaleZ();
        }

        public void setScaleX(float value) {
            snapshot.setScaleX(value);
        }

        public void setScaleY(float value) {
            snapshot.setScaleY(value);
        }

        public void setScaleZ(float value) {
            snapshot.setScaleZ(value);
        }

        /** Hides the bone including its whole subtree. */
        public void setHidden(boolean hidden) {
            // Passing false also unhides the children, even those hidden on their own.
            snapshot.skipRender(hidden).skipChildrenRender(hidden);
        }
    }
}
