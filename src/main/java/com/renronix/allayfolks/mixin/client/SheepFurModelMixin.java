/*
 * Re-poses the sheep's wool layer at the end of each vanilla setupAnim call, so the ranch and
 * petting poses override the vanilla pose. The model is cast to RanchedAnimals.Parts to reach its
 * head, body and legs.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;
import com.renronix.allayfolks.client.RanchedAnimals;

import net.minecraft.client.model.animal.sheep.SheepFurModel;
import net.minecraft.client.renderer.entity.state.SheepRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the ranch and petting poses to the sheep's wool layer after the vanilla animation.
 */
@Mixin(SheepFurModel.class)
public abstract class SheepFurModelMixin {
    /**
     * Injecting at TAIL runs this after vanilla has set the pose, so these adjustments are what
     * gets drawn.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/SheepRenderState;)V",
            at = @At("TAIL"))
    private void allayfolks$sheared(SheepRenderState state, CallbackInfo ci) {
        // The true flag marks this as the wool layer; the body model passes false.
        RanchedAnimals.moveSheep(RanchedAnimals.idOf(state),
                (RanchedAnimals.Parts) (Object) this, true);
        // Legs are passed hind pair first, then the front pair.
        RanchedAnimals.Parts parts = (RanchedAnimals.Parts) (Object) this;
        // Looked up once because both legs and coat use it.
        int petted = PettedAnimals.idOf(state);
        PettedAnimals.legs(petted, parts.allayfolks$head(),
                parts.allayfolks$leg(2), parts.allayfolks$leg(3),
                parts.allayfolks$leg(0), parts.allayfolks$leg(1));
        // Only the wool layer gets the coat adjustment on its body part.
        PettedAnimals.coat(petted, parts.allayfolks$body());
    }
}
