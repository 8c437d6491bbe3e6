/*
 * On the client, the vanilla value from getOpenNess is passed to BlockMoves.openness together with
 * the block position and the partial tick. On the server, or when the block entity has no level,
 * the vanilla value is returned unchanged.
 */
package com.renronix.allayfolks.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renronix.allayfolks.client.renderer.BlockMoves;

import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// On the client, the chest lid openness is passed through BlockMoves.
@Mixin(ChestBlockEntity.class)
public abstract class ChestBlockEntityMixin {
    @ModifyReturnValue(method = "getOpenNess", at = @At("RETURN"))
    private float allayfolks$allayLid(float openness, float partialTick) {
        ChestBlockEntity self = (ChestBlockEntity) (Object) this;
        // The null check comes first so that isClientSide is only called on a level that exists.
        if (self.getLevel() != null && self.getLevel().isClientSide()) {
            return BlockMoves.openness(self.getBlockPos(), partialTick, openness);
        }
        return openness;
    }
}
