// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animation.state;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

/** What a controller's handler is asked each check: the animatable, the controller and whether it moves. */
public record AnimationTest<T extends GeoAnimatable>(T animatable, AnimationController<T> controller, boolean isMoving) {
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }

}
