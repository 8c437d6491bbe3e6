// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock of this animatable, in ticks. */
    default double getTick(Object relatedObject) {
        return com.geckolib.util.ClientUtil.getCurrentTick();
    }
}
