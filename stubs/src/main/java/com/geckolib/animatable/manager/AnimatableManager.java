// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable.manager;

import java.util.LinkedHashMap;
import java.util.Map;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

/** The controllers of one animatable instance, by name, as its registerControllers added them. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> animationControllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(
                controller -> animationControllers.put(controller.getName(), (AnimationController<T>) controller)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return animationControllers;
    }

    public void tryTriggerAnimation(String controllerName, String animName) {
        if (controllerName == null) {
            for (AnimationController<T> controller : animationControllers.values()) {
                if (controller.triggerAnimation(animName)) return;
            }
            return;
        }
        AnimationController<T> controller = animationControllers.get(controllerName);
        if (controller != null) controller.triggerAnimation(animName);
    }

    /**
     * This stub ignores animName, so each matching controller drops whatever triggered animation
     * it is playing; in GeckoLib a non-null animName stops only that named triggered animation.
     */
    public void stopTriggeredAnimation(String controllerName, String animName) {
        for (AnimationController<T> controller : animationControllers.values()) {
            if (controllerName == null || controller.getName().equals(controllerName)) controller.stopTriggeredAnimation();
        }
    }

    /** Where registerControllers hands its controllers. */
    public static final class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) {
            this.sink = sink;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            sink.accept(controller);
            return this;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) sink.accept(controller);
            return this;
        }
    }
}
