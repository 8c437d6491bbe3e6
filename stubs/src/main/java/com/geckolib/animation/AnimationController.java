// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation;

public class AnimationController<T> {
    public static class AnimationStateHandler<T> {
    }
    public static class State {
    }
}
