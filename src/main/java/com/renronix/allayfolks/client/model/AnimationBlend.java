package com.renronix.allayfolks.client.model;

import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * GeckoLib turns to the next animation in a single frame. This softens the turn :
 * when a bone's animation changes, the pose it was holding glides to where the new
 * animation puts it, over a few ticks. The values written over GeckoLib's are
 * remembered, so {@link #undo} can put them back.
 *
 * Bones named {@code p_*} are skipped : they snap, they never glide.
 */
final class AnimationBlend {
    /**
     * How long a glide lasts, in ticks. A blend that starts at tick 10 is done at tick 15.
     */
    static final double BLEND_TICKS = 5.0;

    /** A gap longer than this, in ticks, drops every blend in flight : a pose held
     * across it has gone stale. */
    private static final double STALE_TICKS = 3.0;

    /** The controllers whose animation changes start no blend. */
    private static final Set<String> NOT_BLENDED = Set.of("blink", "smith");

    /** The controller that turns every blend off while it runs. */
    private static final String SMITH = "smith";

    /**
     * A pose is nine values: rotation x, y, z in radians at 0 to 2, position at 3 to 5, and scale
     * at 6 to 8. read, set and the blend loop all use this layout.
     */
    private static final int VALUES = 9;

    /** Where one bone stood as its animation changed, and when. */
    private static final class Blend {
        final float[] from;
        final double start;

        Blend(float[] from, double start) {
            this.from = from;
            this.start = start;
        }
    }

    /** One allay's blending state, kept from one frame to the next. */
    private static final class State {
        /** Each bone's pose as drawn last time. */
        final Map<String, float[]> drawn = new HashMap<>();
        /**
         * Each bone's blend in flight, keyed by bone name. An entry is dropped once its blend
         * reaches t 1.
         */
        final Map<String, Blend> blends = new HashMap<>();
        /** Each controller's animation last time, keyed by controller name. */
        final Map<String, Animation> playing = new HashMap<>();
        /**
         * A value of -1 means no pass has run yet, and the first pass then counts as stale.
         */
        double lastAt = -1.0;
    }

    /** Weak keys : a dead animatable's state goes with it. */
    private final Map<AbstractModAllay, State> states = new WeakHashMap<>();

    /** Every bone a blend rewrote, with its values and change marks from before, so
     * {@link #undo} can restore them. */
    private final List<GeoBone> undoBones = new ArrayList<>();
    private final List<float[]> undoValues = new ArrayList<>();
    private final List<boolean[]> undoMarks = new ArrayList<>();

    /**
     * Open this allay's pass : undo whatever is held, then record every animation
     * change so the next ticks can glide to it, and write the blended poses.
     */
    void apply(AbstractModAllay allay, long instanceId, Iterable<GeoBone> bones, double now) {
        // This restores what the last pass wrote, so the undo lists only ever hold this pass's
        // bones.
        undo();

        State s = states.computeIfAbsent(allay, a -> new State());

        // After a silence or a rewind, no blend in flight can still be true.
        boolean stale = s.lastAt < 0.0 || now - s.lastAt > STALE_TICKS || now < s.lastAt;
        if (stale) s.blends.clear();

        boolean smithing = false;
        var manager = allay.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (var entry : manager.getAnimationControllers().entrySet()) {
            var controller = entry.getValue();
            boolean running = controller.getAnimationState() != AnimationController.State.STOPPED
                    && controller.getCurrentAnimation() != null;
            var animation = running ? controller.getCurrentAnimation().animation() : null;

            if (SMITH.equals(entry.getKey()) && running) smithing = true;

            // The animation is recorded even on a stale pass, so after a silence the current
            // animation becomes the new baseline without a glide.
            var before = s.playing.put(entry.getKey(), animation);
            // A change after the silence isn't a blend, it's a return.
            if (!stale && before != animation && !NOT_BLENDED.contains(entry.getKey())) {
                // Bones of the outgoing animation glide as well, so a bone the new animation
                // leaves alone eases back instead of snapping.
                startBlends(s, before);
                startBlends(s, animation);
            }
        }

        // While smithing, the bones show the animation's own pose, unblended.
        if (smithing) s.blends.clear();

        for (GeoBone bone : bones) {
            float[] current = read(bone);
            float[] out = current;

            Blend blend = s.blends.get(bone.getName());
            if (blend != null) {
                // For example, with start 10 and now 12.5, t is 0.5. That eases to 0.5, and the
                // bone sits halfway between its old and new pose.
                double t = (now - blend.start) / BLEND_TICKS;
                if (t >= 1.0) {
                    s.blends.remove(bone.getName());
                } else {
                    // This is a smoothstep. It is 0 at t 0 and 1 at t 1, with no speed at either
                    // end.
                    float eased = (float) (t * t * (3.0 - 2.0 * t));
                    out = new float[VALUES];
                    // A bone being shown or hidden snaps its scale rather than
                    // growing or shrinking through the blend.
                    boolean showOrHide = hidden(current) || hidden(blend.from);
                    for (int i = 0; i < VALUES; i++) {
                        if (i >= 6 && showOrHide) {
                            out[i] = current[i];
                            continue;
                        }
                        float d = current[i] - blend.from[i];
                        // The angle always turns the short way.
                        if (i < 3) d = Mth.wrapDegrees(d * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
                        // At eased 0 this gives the old pose (current - d). At eased 1 it gives
                        // current.
                        out[i] = current[i] - d * (1f - eased);
                    }
                    // The unblended values are what undo puts back.
                    write(bone, current, out);
                }
            }

            // The pose as drawn, blended or not, is where the next blend starts from.
            s.drawn.put(bone.getName(), out);
        }

        s.lastAt = now;
    }

    /** Remember where each bone of this animation was drawn, so it glides from there. */
    private static void startBlends(State s, Animation animation) {
        if (animation == null) return;
        for (BoneAnimation bone : animation.boneAnimations()) {
            if (bone.boneName().startsWith("p_")) continue;
            float[] from = s.drawn.get(bone.boneName());
            // No drawn pose, no blend : the bone snaps.
            if (from != null) s.blends.put(bone.boneName(), new Blend(from.clone(), s.lastAt));
        }
    }

    /** Put every blended bone back as it was before the blend was written. */
    void undo() {
        for (int i = 0; i < undoBones.size(); i++) {
            GeoBone bone = undoBones.get(i);
            set(bone, undoValues.get(i));
            // Restore the change marks as they were before the blend.
            var marks = undoMarks.get(i);
            // Marks are cleared first, so only the marks recorded before the blend remain.
            bone.resetStateChanges();
            if (marks[0]) bone.markRotationAsChanged();
            if (marks[1]) bone.markPositionAsChanged();
            if (marks[2]) bone.markScaleAsChanged();
        }
        undoBones.clear();
        undoValues.clear();
        undoMarks.clear();
    }

    private void write(GeoBone bone, float[] was, float[] to) {
        undoBones.add(bone);
        undoValues.add(was);
        // The marks must be read before set runs.
        undoMarks.add(new boolean[]{
                bone.hasRotationChanged(), bone.hasPositionChanged(), bone.hasScaleChanged()});
        set(bone, to);
    }

    /** A bone scaled to nearly zero on any axis is hidden. */
    private static boolean hidden(float[] v) {
        // The check uses the absolute value, so a scale just below zero also counts as hidden.
        return Math.abs(v[6]) < 0.01f || Math.abs(v[7]) < 0.01f || Math.abs(v[8]) < 0.01f;
    }

    private static float[] read(GeoBone bone) {
        return new float[]{bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                           bone.getPosX(), bone.getPosY(), bone.getPosZ(),
                           bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()};
    }

    private static void set(GeoBone bone, float[] v) {
        bone.setRotX(v[0]); bone.setRotY(v[1]); bone.setRotZ(v[2]);
        bone.setPosX(v[3]); bone.setPosY(v[4]); bone.setPosZ(v[5]);
        bone.setScaleX(v[6]); bone.setScaleY(v[7]); bone.setScaleZ(v[8]);
    }
}
