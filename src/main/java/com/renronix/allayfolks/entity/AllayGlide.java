package com.renronix.allayfolks.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.InterpolationTracker;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.phys.Vec3;

/**
 * Glide: a smooth render-side ease for sudden position jumps on the client.
 * When the interpolation target jumps much farther than the previous step,
 * the rendered position is eased (smoothstep) from where the entity sat to
 * the new target instead of following vanilla's interpolation; a new target
 * arriving mid-glide bends the ease from the current eased position. Between
 * glides {@link #shift(float)} returns {@link Vec3#ZERO}. Glides are skipped
 * right after a blink, while riding, perched, pushing a boat, or in the later
 * backpack phases. Client-side only.
 */
final class AllayGlide {
    // min displacement (blocks) for a glide; under this vanilla's lerp is fine
    static final double FROM = 0.8;
    // max displacement (blocks) for a glide; farther jumps are left to vanilla
    static final double UP_TO = 6.0;
    // ease ticks added per block of displacement
    static final double TICKS_PER_BLOCK = 2.5;
    static final int MIN_TICKS = 6;
    static final int MAX_TICKS = 14;
    /**
     * A bent ease always lasts 3 ticks, and the same 3 is the base of a fresh glide's length.
     */
    static final int RETARGET_TICKS = 3;
    static final int NO_GLIDE_AFTER_BLINK = 5;

    private final AbstractModAllay allay;
    // the active ease, from -> to over [start, start + length] (tickCount time)
    private Vec3 from;
    private Vec3 to;
    private double start;
    private double length;
    // the previous interpolation target and how far it moved from the one before
    private Vec3 lastTarget;
    private double lastStep;
    // no new glide starts before this tick (set by a blink)
    private int noGlideUntil;

    AllayGlide(AbstractModAllay allay) {
        this.allay = allay;
    }

    // mark a blink landing NOW; glides are suppressed for the next few ticks
    void blinked() {
        this.noGlideUntil = allay.tickCount + NO_GLIDE_AFTER_BLINK;
        this.to = null; // kill any in-flight glide alongside it
    }

    // client interpolation planned a new server-tick path: ease toward its end.
    // A target close to the current end just moves the end; a different one
    // bends the running ease from its current position. Without a running
    // ease, a fresh glide starts only for a sudden jump within range.
    void heading(Vec3 target) {
        double now = allay.tickCount;
        double step = lastTarget == null ? 0.0 : lastTarget.distanceTo(target);
        double before = lastStep;
        lastTarget = target;
        lastStep = step;
        if (to != null) {
            // 0.09 is 0.3 squared, so ends within 0.3 blocks count as the same heading.
            if (to.distanceToSqr(target) < 0.09) {
                to = target; // same heading: move the end, phase kept
            } else {
                // This must run before start and to change, because at() reads them.
                from = at(now); // divergent target: bend from the live position, no seam
                to = target;
                start = now;
                length = RETARGET_TICKS;
            }
            return;
        }
        double dist = allay.position().distanceTo(target);
        // a jump counts as sudden only when it is much bigger than the step before it
        if (dist < FROM || dist > UP_TO || step < before * 2.5 + 0.4 || allay.tickCount < noGlideUntil
                || allay.isPassenger() || allay.isPerched() || allay.isPushingBoat() || allay.backpackPhase() >= AllayBackpackHide.DIVE) {
            return;
        }
        from = allay.position();
        to = target;
        start = now;
        // This is 3 + 2.5 ticks per block, rounded and clamped: a 1-block jump gives 5.5, raised
        // to 6; 4 blocks gives 13; 6 blocks gives 18, capped at 14.
        length = Mth.clamp(Math.round(RETARGET_TICKS + dist * TICKS_PER_BLOCK), MIN_TICKS, MAX_TICKS);
    }

    // Render shift from the interpolated position to the eased one; ZERO if no
    // glide is running.
    Vec3 shift(float partialTick) {
        if (to != null && allay.backpackPhase() >= AllayBackpackHide.DIVE) {
            to = null; // the later backpack phases always use vanilla's movement
        }
        if (to == null) return Vec3.ZERO;
        double tick = allay.tickCount + partialTick;
        // A tick earlier than start minus one means tickCount went backwards.
        if (tick - start >= length || tick < start - 1.0) {
            to = null; // done, or a time jump voided the path
            return Vec3.ZERO;
        }
        // This is an offset added on top of vanilla's interpolated position, not an absolute
        // position.
        return at(tick).subtract(allay.getPosition(partialTick));
    }

    // smoothstep ease along the straight-line glide at this time
    private Vec3 at(double tick) {
        double t = Mth.clamp((tick - start) / length, 0.0, 1.0);
        // Smoothstep has zero speed at both ends, with e = 0.5 at t = 0.5. The length is at least
        // 3 ticks, so the division is safe.
        double e = t * t * (3.0 - 2.0 * t);
        return from.add(to.subtract(from).scale(e));
    }

    // Client-side interpolation spy: delegates to the wrapped handler and feeds
    // the planned path's end into the glide.
    static final class Watching implements InterpolationHandler {
        private final InterpolationHandler handler;
        private final AbstractModAllay allay;

        Watching(InterpolationHandler handler, AbstractModAllay allay) {
            this.handler = handler;
            this.allay = allay;
        }

        @Override
        public InterpolationTracker interpolationTracker() {
            return handler.interpolationTracker();
        }

        @Override
        public PositionAndRotation target() {
            return handler.target();
        }

        @Override
        public boolean interpolateTo(PositionPath path, float yRot, float xRot, boolean onGround) {
            // Only client-side paths feed the glide.
            if (path != null && allay.level().isClientSide()) {
                allay.glide().heading(path.endPosition());
            }
            return handler.interpolateTo(path, yRot, xRot, onGround);
        }

        @Override
        public void interpolate() {
            handler.interpolate();
        }

        @Override
        public void applyPredictedMovement(Vec3 pos) {
            handler.applyPredictedMovement(pos);
        }

        @Override
        public boolean hasActiveInterpolation() {
            return handler.hasActiveInterpolation();
        }

        @Override
        public void cancel() {
            handler.cancel();
        }
    }
}
