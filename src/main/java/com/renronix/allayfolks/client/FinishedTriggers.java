/*
 * Helpers for GeckoLib animation controllers: they clear triggered animations that have finished,
 * and they reset a controller when its state handler stops.
 */
package com.renronix.allayfolks.client;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

public final class FinishedTriggers {
	private FinishedTriggers() {
	}

	public static <T extends GeoAnimatable> void release(AnimatableManager<T> manager, String name) {
		AnimationController<T> controller = manager.getAnimationControllers().get(name);
		// An unknown controller name, or an animation still running, leaves the controller
		// untouched.
		if (controller == null || !controller.hasAnimationFinished()) return;
		// The controller is reset only when stopTriggeredAnimation reports that it actually
		// stopped one.
		if (controller.stopTriggeredAnimation()) controller.reset();
	}

	public static <T extends GeoAnimatable> void releaseAll(AnimatableManager<T> manager) {
		for (String name : manager.getAnimationControllers().keySet()) release(manager, name);
	}

	public static <T extends GeoAnimatable> PlayState stop(AnimationTest<T> state) {
		AnimationController<T> controller = state.controller();
		// The reset is skipped while a triggered animation plays, so returning STOP here does not
		// cut that animation short.
		if (controller.getCurrentRawAnimation() != null
				&& !controller.isPlayingTriggeredAnimation())
			controller.reset();
		return PlayState.STOP;
	}
}
