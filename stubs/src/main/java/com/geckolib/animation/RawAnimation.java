// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.geckolib.animation.object.LoopType;

/** A queue of animation stages: which animation, how it loops, or a wait. */
public final class RawAnimation {
    public static final String WAIT = "internal.wait";

    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation thenWait(int ticks) {
        animationList.add(new Stage(WAIT, LoopType.PLAY_ONCE, ticks));
        return this;
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        animationList.add(new Stage(animationName, loopType, 0));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return animationList;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof RawAnimation other && animationList.equals(other.animationList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(animationList);
    }

    @Override
    public String toString() {
        return "RawAnimation" + animationList;
    }

    public record Stage(String animationName, LoopType loopType, int additionalTicks) {
    }
}
