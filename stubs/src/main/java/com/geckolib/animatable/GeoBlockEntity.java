// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;

/** An animated block entity; its managers are keyed by its position. */
public interface GeoBlockEntity extends GeoAnimatable {
    default void triggerAnim(@Nullable String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).getBlockPos().asLong()).tryTriggerAnimation(controllerName, animName);
    }

    default void stopTriggeredAnim(@Nullable String controllerName, @Nullable String animName) {
        getAnimatableInstanceCache().getManagerForId(((BlockEntity) this).getBlockPos().asLong()).stopTriggeredAnimation(controllerName, animName);
    }
}
