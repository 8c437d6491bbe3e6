package com.renronix.allayfolks.client.renderer;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.renderer.base.BoneSnapshots;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

/**
 * Eases motion changes into existence.
 *
 * <p>When a controller's animation changes, its bones would snap from the old
 * pose to the new one. Each drawn value of a bone is remembered, and when a
 * controller hands over to a new animation each of its bones starts a blend
 * from the pose it last showed. The difference to that pose is taken away by
 * a fraction that eases to nothing over {@link #BLEND_TICKS}.</p>
 *
 * <p>Rotation differences are taken the shortest way round. A bone being
 * shown or hidden takes its new scale at once.</p>
 */
final class AnimationBlend {

    /** How long a blend takes, in ticks. */
    static final double BLEND_TICKS = 5D;

    /** A gap longer than this since the last draw drops any running blends. */
    private static final double STALE_TICKS = 3D;

    /** Controllers whose animation changes start no blends. */
    private static final Set<String> NOT_BLENDED = Set.of("blink", "smith");

    private static final String SMITH = "smith";

    /**
     * Indices 0-2 are rotations in radians, 3-5 translation and 6-8 scale.
     */
    private static final int VALUES = 9;

    private record Blend(float[] from, double start) {
    }

    /**
     * drawn holds the last values shown per bone name, and playing the last animation per
     * controller. A lastAt of -1 means never drawn.
     */
    private static final class State {
        final Map<String, float[]> drawn = new HashMap<>();
        final Map<String, Blend> blends = new HashMap<>();
        final Map<String, Animation> playing = new HashMap<>();
        double lastAt = -1D;
    }

    private static final Map<AbstractModAllay, State> STATES = new WeakHashMap<>();

    private AnimationBlend() {
    }

    static void apply(AbstractModAllay allay, Iterable<GeoBone> bones, BoneSnapshots snapshots, double now) {
        State state = STATES.computeIfAbsent(allay, allay2 -> new State());

        /* After a gap, or with time running backwards, the remembered poses
           are out of date and old blends are dropped. */
        boolean stale = state.lastAt < 0D || now - state.lastAt > STALE_TICKS || now < state.lastAt;

        if (stale)
            state.blends.clear();

        /* Drawn again at the same time: reapply what was drawn last. */
        if (now == state.lastAt) {
            redraw(state, bones, snapshots);

            return;
        }

        boolean smithing = false;
        AnimatableManager<?> manager = allay.getAnimatableInstanceCache().getManagerForId(allay.getId());

        for (Map.Entry<String, ? extends AnimationController<?>> entry : manager.getAnimationControllers().entrySet()) {
            AnimationController<?> controller = entry.getValue();
            AnimationPoint point = controller.getCurrentAnimationPoint();
            // A controller that isn't animating bones counts as playing nothing, so stopping is a
            // change too.
            Animation animation = point != null && controller.isAnimatingBones() ? point.animation() : null;

            // Any active smith controller clears every blend after the loop, including ones
            // started this draw.
            if (SMITH.equals(entry.getKey()) && animation != null)
                smithing = true;

            Animation before = state.playing.put(entry.getKey(), animation);

            // Animations are compared by identity. Blends start for the bones of both the old and
            // the new animation, so bones only the old one moved also ease back.
            if (!stale && before != animation && !NOT_BLENDED.contains(entry.getKey())) {
                startBlends(state, before);
                startBlends(state, animation);
            }
        }

        /* While smithing, nothing is blended. */
        if (smithing)
            state.blends.clear();

        for (GeoBone bone : bones) {
            BoneSnapshot snapshot = snapshots.get(bone);
            float[] current = read(snapshot);
            float[] out = current;

            Blend blend = state.blends.get(bone.name());

            if (blend != null) {
                // Blends start at the previous draw time. Started at 10 and drawn at 12.5, t = 0.5
                // and eased = 0.5.
                double t = (now - blend.start()) / BLEND_TICKS;

                if (t >= 1D) {
                    state.blends.remove(bone.name());
                } else {
                    /* Smoothstep. */
                    float eased = (float) (t * t * (3D - 2D * t));

                    out = new float[VALUES];

                    /* A bone being shown or hidden takes its new scale at once. */
                    boolean showOrHide = hidden(current) || hidden(blend.from());

                    for (int i = 0; i < VALUES; i++) {
                        if (i >= 6 && showOrHide) {
                            out[i] = current[i];
                        } else {
                            // At eased 0 the bone shows from; at eased 1 it shows current.
                            float d = current[i] - blend.from()[i];

                            if (i < 3)
                                d = Mth.wrapDegrees(d * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;

                            out[i] = current[i] - d * (1F - eased);
                        }
                    }

                    set(snapshot, out);
                }
            }

            // The blended values are stored, so a blend starting mid-blend begins from what was
            // actually shown.
            state.drawn.put(bone.name(), out);
        }

        state.lastAt = now;
    }

    /**
     * Reapplies the values drawn earlier at this same time to the bones that
     * are still blending.
     */
    private static void redraw(State state, Iterable<GeoBone> bones, BoneSnapshots snapshots) {
        for (GeoBone bone : bones) {
            // Bones not blending already show their animated values.
            if (!state.blends.containsKey(bone.name()))
                continue;

            float[] drawn = state.drawn.get(bone.name());

            if (drawn != null)
                set(snapshots.get(bone), drawn);
        }
    }

    private static void startBlends(State state, Animation animation) {
        if (animation == null)
            return;

        for (BoneAnimation bone : animation.boneAnimations()) {
            /* Bones named p_ are left unblended. */
            if (bone.boneName().startsWith("p_"))
                continue;

            float[] from = state.drawn.get(bone.boneName());

            // A bone never drawn has no start pose and snaps. The copy keeps the blend's start
            // fixed.
            if (from != null)
                state.blends.put(bone.boneName(), new Blend(from.clone(), state.lastAt));
        }
    }

    /** A scale near zero is a hidden part. */
    private static boolean hidden(float[] values) {
        // Any one axis under 0.01 counts as hidden.
        return Math.abs(values[6]) < 0.01F || Math.abs(values[7]) < 0.01F || Math.abs(values[8]) < 0.01F;
    }

    /** Rotation, translation and scale, three values each. */
    private static float[] read(BoneSnapshot snapshot) {
        return new float[] {
                snapshot.getRotX(), snapshot.getRotY(), snapshot.getRotZ(),
                snapshot.getTranslateX(), snapshot.getTranslateY(), snapshot.getTranslateZ(),
                snapshot.getScaleX(), snapshot.getScaleY(), snapshot.getScaleZ()
        };
    }

    private static void set(BoneSnapshot snapshot, float[] values) {
        snapshot.setRotation(values[0], values[1], values[2]);
        snapshot.setTranslation(values[3], values[4], values[5]);
        snapshot.setScale(values[6], values[7], values[8]);
    }

}
