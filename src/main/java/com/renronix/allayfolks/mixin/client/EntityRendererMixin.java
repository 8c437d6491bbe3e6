package com.renronix.allayfolks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renronix.allayfolks.client.AllayDynamicLights;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Dynamic lighting: while dynamic lights are active, raises the block light an
 * entity renders with to the dynamic light level at its position, never
 * lowering the original value.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    @ModifyReturnValue(method = "getBlockLightLevel", at = @At("RETURN"))
    private int allayfolks$dynamicLight(int original, Entity entity, BlockPos pos) {
        // Block light is at most 15, so nothing can raise it. Returning early also skips the light
        // lookup when dynamic lights are off.
        if (original >= 15 || !AllayDynamicLights.isActive()) {
            return original;
        }
        // The cast truncates, so a dynamic level of 14.9 adds 14. The max keeps the original when
        // it is brighter.
        return Math.max(original, (int) AllayDynamicLights.lightAt(pos));
    }
}
