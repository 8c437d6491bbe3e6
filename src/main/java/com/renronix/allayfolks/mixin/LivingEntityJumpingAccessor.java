/*
 * Gives code outside LivingEntity read access to its private jumping flag through
 * allayfolks$isJumping.
 */
package com.renronix.allayfolks.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityJumpingAccessor {
    @Accessor("jumping")
    boolean allayfolks$isJumping();
}
