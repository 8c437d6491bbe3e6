package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;
import com.renronix.allayfolks.client.RanchedAnimals;

import net.minecraft.client.model.animal.sheep.SheepModel;
import net.minecraft.client.renderer.entity.state.SheepRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the ranch and petting poses to the sheep's body model after the vanilla animation.
 */
@Mixin(SheepModel.class)
public abstract class SheepModelMixin {
    /**
     * Injected at TAIL so these poses come after vanilla's own animation for this frame instead of
     * being replaced by it.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/SheepRenderState;)V",
            at = @At("TAIL"))
    private void allayfolks$sheared(SheepRenderState state, CallbackInfo ci) {
        // false marks the body model; the wool layer's mixin passes true, so both layers get the
        // ranch pose for the same sheep.
        RanchedAnimals.moveSheep(RanchedAnimals.idOf(state),
                (RanchedAnimals.Parts) (Object) this, false);
        // Legs are passed hind pair first, then the front pair.
        RanchedAnimals.Parts parts = (RanchedAnimals.Parts) (Object) this;
        // Same head and leg order as the wool layer, so wool and body stay lined up. The coat pose
        // is not applied here.
        PettedAnimals.legs(PettedAnimals.idOf(state),
                parts.allayfolks$head(),
                parts.allayfolks$leg(2), parts.allayfolks$leg(3),
                parts.allayfolks$leg(0), parts.allayfolks$leg(1));
    }
}
