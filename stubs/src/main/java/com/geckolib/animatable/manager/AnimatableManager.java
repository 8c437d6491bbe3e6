// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable.manager;

public class AnimatableManager<T> {
    public static class ControllerRegistrar {
    }
}
