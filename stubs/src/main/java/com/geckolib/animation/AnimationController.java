// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.ClientUtil;

import net.minecraft.world.entity.Entity;

/**
 * Picks an animation for one layer of an animatable: each check asks its handler which to play,
 * unless a triggered animation is still running. The first stage of an animation is the one
 * shown, taken from the animatable's animation file as the controller last ran with it; one the
 * file lacks (or before the first run) plays under its name with a length of 0.
 */
public class AnimationController<T extends GeoAnimatable> {
    protected final String name;
    protected int transitionTicks;
    protected final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerables = new LinkedHashMap<>();
    protected final Supplier<Map<String, RawAnimation>> triggerableAnimations = () -> triggerables;
    @Nullable
    protected RawAnimation currentRawAnimation;
    @Nullable
    protected RawAnimation triggeredAnimation;
    @Nullable
    protected AnimationPoint animationPoint;
    protected double triggeredAnimTime = -1;
    protected double animationStartTick;
    protected double animationSpeed = 1;
    @Nullable
    private ToDoubleFunction<T> animationSpeedHandler;
    protected State animationState = State.STOPPED;
    protected PlayState playState = PlayState.STOP;
    @Nullable
    private BakedAnimations animations;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    public enum State {
        RUNNING, TRANSITIONING, PAUSED, STOPPED
    }

    public String getName() {
        return name;
    }

    public void setTransitionTicks(int ticks) {
        this.transitionTicks = ticks;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerables.put(name, animation);
        return this;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public void setAnimationSpeedHandler(ToDoubleFunction<T> handler) {
        this.animationSpeedHandler = handler;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public State getAnimationState() {
        return animationState;
    }

    @Nullable
    public RawAnimation getCurrentRawAnimation() {
        return currentRawAnimation;
    }

    @Nullable
    public AnimationPoint getCurrentAnimation() {
        return animationPoint;
    }

    @Nullable
    public AnimationPoint getCurrentAnimationPoint() {
        return animationPoint;
    }

    /** Starts the named triggerable animation; false when there is none by that name. */
    public boolean triggerAnimation(String triggerName) {
        RawAnimation animation = triggerables.get(triggerName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        triggeredAnimTime = ClientUtil.getCurrentTick();
        start(animation);
        return true;
    }

    /** Ends the triggered animation; false when none was running. */
    public boolean stopTriggeredAnimation() {
        if (triggeredAnimation == null) return false;
        triggeredAnimation = null;
        triggeredAnimTime = -1;
        return true;
    }

    /** Whether the controller moves bones now: it is running or blending into an animation. */
    public boolean isAnimatingBones() {
        return animationState == State.RUNNING || animationState == State.TRANSITIONING;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null && !hasAnimationFinished();
    }

    public boolean hasAnimationFinished() {
        if (animationPoint == null) return animationState == State.STOPPED;
        if (animationPoint.loopType() != LoopType.PLAY_ONCE) return false;
        return ClientUtil.getCurrentTick() - animationStartTick >= animationPoint.animation().length() * 20.0 / animationSpeed;
    }

    /** Sets the animation the handler asked for; the same one again keeps running. */
    public void setAnimation(RawAnimation animation) {
        if (animation.equals(currentRawAnimation) && animationState == State.RUNNING) return;
        start(animation);
    }

    private void start(RawAnimation animation) {
        currentRawAnimation = animation;
        animationStartTick = ClientUtil.getCurrentTick();
        animationState = State.RUNNING;
        RawAnimation.Stage first = animation.getAnimationStages().isEmpty() ? null : animation.getAnimationStages().get(0);
        animationPoint = first == null ? null
                : new AnimationPoint(find(first.animationName(), first.loopType()), 0, first.loopType());
    }

    /** The named animation of the animation file, or one of length 0 by that name when the file lacks it. */
    private Animation find(String name, LoopType loopType) {
        Animation baked = animations == null ? null : animations.animations().get(name);
        return baked != null ? baked : new Animation(name, 0, loopType, new BoneAnimation[0]);
    }

    /** Moves the playing animation to a point, in animation seconds. */
    public void setAnimationTime(double seconds) {
        if (animationPoint != null) {
            animationPoint = new AnimationPoint(animationPoint.animation(), seconds, animationPoint.loopType());
            animationStartTick = ClientUtil.getCurrentTick() - seconds * 20.0 / animationSpeed;
        }
    }

    public void stop() {
        animationState = State.STOPPED;
    }

    public void reset() {
        currentRawAnimation = null;
        animationPoint = null;
        animationState = State.STOPPED;
    }

    /**
     * One frame of the controller, as a renderer runs it for the animatable it draws: with the
     * model's animation file at hand, asks what to play, then moves the playing animation on to now
     * (a loop wraps round its length, the others stop at their end).
     */
    public void process(T animatable, GeoRenderState renderState, AnimatableManager<T> animatableManager,
            GeoModel<T> model) {
        animations = GeckoLibResources.getBakedAnimations().cache().get(model.getAnimationResource(animatable));
        if (!checkControllerState(animatable, renderState, animatableManager, model) || animationPoint == null) return;
        Animation animation = find(animationPoint.animation().name(), animationPoint.loopType());
        double seconds = Math.max(0, (ClientUtil.getCurrentTick() - animationStartTick) * animationSpeed / 20.0);
        if (animation.length() > 0) {
            seconds = animationPoint.loopType() == LoopType.LOOP ? seconds % animation.length()
                    : Math.min(seconds, animation.length());
        }
        animationPoint = new AnimationPoint(animation, seconds, animationPoint.loopType());
    }

    /** Asks the handler what to play now; false when the controller stops. */
    protected boolean checkControllerState(T animatable, @Nullable GeoRenderState renderState,
            AnimatableManager<T> animatableManager, @Nullable GeoModel<T> model) {
        if (animationSpeedHandler != null) animationSpeed = animationSpeedHandler.applyAsDouble(animatable);
        if (triggeredAnimation != null) {
            if (!hasAnimationFinished()) return true;
            stopTriggeredAnimation();
        }
        boolean moving = animatable instanceof Entity entity && entity.getDeltaMovement().horizontalDistanceSqr() > 1.0E-6;
        playState = stateHandler.handle(new AnimationTest<>(animatable, this, moving));
        if (playState == PlayState.STOP) {
            stop();
            return false;
        }
        return true;
    }
}
