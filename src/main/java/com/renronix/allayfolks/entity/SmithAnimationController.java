package com.renronix.allayfolks.entity;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

/**
 * Keeps the smithing animation in step with the allay's smith timer,
 * easing out small drift and jumping over large drift.
 */
class SmithAnimationController extends AllayAnimController<AbstractModAllay> {

    private static final int ENTRY_BLEND_TICKS = 5;

    /** loose threshold to avoid constant seeking/oscillation */
    private static final double SLACK = 0.5;

    /** fraction of a moderate drift corrected per check */
    private static final double EASE = 0.1;

    /** drift beyond this many ticks is corrected at once */
    private static final double JUMP = 8;

    SmithAnimationController(AnimationController.AnimationStateHandler<AbstractModAllay> animator) {
        super("smith", ENTRY_BLEND_TICKS, animator);
    }

    @Override
    public void setAnimation(RawAnimation animation) {
        if (animation != null && !animation.equals(this.currentRawAnimation)) {
            // Switching clips while one is playing gives no blend; starting from a stop blends
            // over 5 ticks.
            this.transitionTicks = this.playState != PlayState.STOP && this.animationPoint != null ? 0 : ENTRY_BLEND_TICKS;
        }

        super.setAnimation(animation);
    }

    @Override
    protected boolean checkControllerState(AbstractModAllay allay, GeoRenderState renderState, AnimatableManager<AbstractModAllay> animatableManager, GeoModel<AbstractModAllay> model) {
        boolean startedTransition = super.checkControllerState(allay, renderState, animatableManager, model);

        // nothing to sync unless the controller is playing
        if (!startedTransition || this.playState == PlayState.STOP || this.animationPoint == null) {
            return startedTransition;
        }

        // only sync the clip that matches the allay's current style
        int expectedStyle = allay.getSmithStyle();
        String expectedName = AbstractModAllay.smithAnimName(expectedStyle);
        // The clip length is in seconds and is converted to ticks here.
        double duration = this.animationPoint.animation().length() * 20;

        // don't sync a different clip or one without length
        if (!expectedName.equals(this.animationPoint.animation().name()) || duration <= 0) {
            return true;
        }

        // where the animation should be, in ticks,
        // and whether this clip holds its last pose instead of looping
        double expectedTime = allay.smithTicks(renderState.getPartialTick());
        boolean looping = !AbstractModAllay.smithAnimHolds(expectedStyle);
        // Leave the clip alone before the timer starts, or once a holding clip is past its end.
        if (expectedTime < 0 || !looping && expectedTime >= duration) {
            return true;
        }

        double animationTicks = this.animationPoint.animTime() * 20;
        double expected = looping ? expectedTime % duration : expectedTime;

        // the signed disagreement, folded to the nearest loop
        double error = animationTicks - expected;
        if (looping) {
            // Wraps the error to the nearest loop. For example, a duration of 40 and an error of
            // 38 become -2.
            error -= duration * Math.round(error / duration);
        }

        double correction;
        // Errors over 8 ticks snap at once, errors between 0.5 and 8 move 10% per check, and
        // smaller errors are ignored. For example, an error of 4 shifts by 0.4.
        if (Math.abs(error) > JUMP) {
            correction = error;
        }
        else if (Math.abs(error) > SLACK) {
            correction = error * EASE;
        }
        else {
            return true;
        }

        double target = animationTicks - correction;
        if (looping) {
            // Java's % keeps the sign, so the duration is added again to land in [0, duration).
            target = (target % duration + duration) % duration;
        }
        target = Math.max(0, target);

        setAnimationTime(target / 20.0);

        return true;
    }
}
