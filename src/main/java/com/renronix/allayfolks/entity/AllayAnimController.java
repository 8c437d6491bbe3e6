package com.renronix.allayfolks.entity;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.ClientUtil;
import com.renronix.allayfolks.AllayFolks;

import java.util.Map;
import java.util.function.ToDoubleBiFunction;

import net.neoforged.fml.loading.FMLEnvironment;

import org.jspecify.annotations.Nullable;

/**
 * One of our animation controllers. It ignores the same trigger arriving twice within a few ticks, can scale
 * its playback speed per animation, and outside production logs one-off animations that start again soon after.
 */
public class AllayAnimController<T extends GeoAnimatable> extends AnimationController<T> {

    // Two triggers of the same animation this close are taken as one.
    private static final double SAME_TRIGGER_TICKS = 4.0;
    // A non-looping animation starting again within this many ticks gets logged.
    private static final double AGAIN_TICKS = 30.0;
    private static final boolean WATCH = !FMLEnvironment.isProduction();

    private String lastStarted;
    /**
     * Starting far in the past means the first start can never count as a quick repeat.
     */
    private double lastStartTick = -1000.0;
    private AnimationPoint watched;
    private @Nullable ToDoubleBiFunction<T, String> speed;

    public AllayAnimController(String name, int transitionLengthTicks, AnimationStateHandler<T> animationHandler) {
        super(name, transitionLengthTicks, animationHandler);
    }

    /**
     * Scale how fast the running animation plays, from the animatable and the name of the animation playing.
     * Applied every time the controller state is checked.
     */
    public AllayAnimController<T> speed(ToDoubleBiFunction<T, String> speed) {
        this.speed = speed;
        return this;
    }

    /** The name of the animation playing right now, or null. */
    public @Nullable String playing() {
        return animationPoint == null ? null : animationPoint.animation().name();
    }

    /** Swap animations without any transition. */
    public AllayAnimController<T> oneOffs() {
        transitionTicks = 0;
        return this;
    }

    @Override
    public boolean triggerAnimation(String triggerName) {
        // An unknown trigger name gives null and goes straight to the normal trigger path.
        RawAnimation animation = triggerableAnimations.get().get(triggerName);
        // The same animation triggered again right after the first is a duplicate: keep the one already playing.
        if (animation != null && animation.equals(currentRawAnimation) && triggeredAnimTime >= 0
                && ClientUtil.getCurrentTick() - triggeredAnimTime < SAME_TRIGGER_TICKS) {
            if (WATCH) {
                AllayFolks.LOGGER.info("allayfolks anim again: {} {} triggered twice, kept the first", name, triggerName);
            }
            // The duplicate still reports success to the caller, and the running animation keeps
            // its place.
            return true;
        }
        return super.triggerAnimation(triggerName);
    }

    @Override
    protected boolean checkControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> animatableManager,
                                           GeoModel<T> model) {
        // A finished triggered animation is stopped and the controller reset.
        if (hasAnimationFinished() && stopTriggeredAnimation()) {
            reset();
        }

        // The speed is set before the base state check so it applies on this same pass. The
        // function may receive a null name when nothing plays.
        if (speed != null) setAnimationSpeed(speed.applyAsDouble(animatable, playing()));

        boolean keepGoing = super.checkControllerState(animatable, renderState, animatableManager, model);

        // Outside production, note which animation started on which tick to spot one-offs playing twice.
        if (WATCH && animationPoint != null && animationPoint != watched) {
            String started = animationPoint.animation().name();
            // A new animation, or the same one starting over from its beginning.
            boolean fresh = watched == null || !watched.animation().name().equals(started)
                    || animationPoint.animTime() < 0.05;
            watched = animationPoint;
            if (fresh) {
                double now = ClientUtil.getCurrentTick();
                // Repeats under one tick apart and looping animations are ignored. For example, a
                // start at tick 10 and again at tick 25 logs "15.0".
                if (started.equals(lastStarted) && now - lastStartTick >= 1.0
                        && now - lastStartTick < AGAIN_TICKS && animationPoint.loopType() != LoopType.LOOP) {
                    AllayFolks.LOGGER.info("allayfolks anim again: {} {} started again after {} ticks",
                            this.name, started, String.format("%.1f", now - lastStartTick));
                }
                lastStarted = started;
                lastStartTick = now;
            }
        }

        return keepGoing;
    }
}
