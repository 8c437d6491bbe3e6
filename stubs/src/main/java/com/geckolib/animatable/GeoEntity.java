// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/** An animated entity; its managers are keyed by its entity id. */
public interface GeoEntity extends GeoAnimatable {
    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).getId()).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(((Entity) this).getId()).stopTriggeredAnimation(controllerName, animName);
    }

    @Override
    default double getTick(Object entity) {
        return ((Entity) this).tickCount;
    }
}
