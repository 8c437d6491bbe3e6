/*
 * Makes Entity.getFluidInteractionBox return null for a player that GhostForm reports as ghosting,
 * while every other entity keeps the box vanilla computed.
 */
package com.renronix.allayfolks.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renronix.allayfolks.entity.GhostForm;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// A ghosting player has no fluid interaction box, so fluids leave it alone.
@Mixin(Entity.class)
public abstract class EntityGhostMixin {
    @ModifyReturnValue(method = "getFluidInteractionBox", at = @At("RETURN"))
    private AABB allayfolks$ghostSkipsFluids(AABB box) {
        // The instanceof test runs first, so GhostForm is only asked about players.
        return (Object) this instanceof Player player && GhostForm.isGhosting(player) ? null : box;
    }
}
