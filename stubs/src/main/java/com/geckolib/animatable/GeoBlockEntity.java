// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable;

import javax.annotation.Nullable;

/** An animated block entity; it has one manager, id 0, as the mod reads it. */
public interface GeoBlockEntity extends GeoAnimatable {
    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(0).stopTriggeredAnimation(controllerName, animName);
    }
}
