/*
 * Adds RanchedAnimals.Parts to every QuadrupedModel, exposing its shadowed head, body and four
 * legs, and hooks the end of setupAnim. After the vanilla pose, except on sheep and sheep fur
 * models, the head goes to RanchedAnimals.moveHead. Then the head and all four legs go to
 * PettedAnimals.legs, each call taking an id its class derives from the render state. Because of
 * that order, the petting call sees the head after the ranched turn.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;
import com.renronix.allayfolks.client.RanchedAnimals;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.animal.sheep.SheepFurModel;
import net.minecraft.client.model.animal.sheep.SheepModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Exposes a quadruped's parts to RanchedAnimals and, after the vanilla pose,
// applies the ranched head turn and the petted leg pose.
@Mixin(QuadrupedModel.class)
public abstract class QuadrupedModelMixin implements RanchedAnimals.Parts {
    @Shadow @Final protected ModelPart head;
    @Shadow @Final protected ModelPart body;
    @Shadow @Final protected ModelPart rightHindLeg;
    @Shadow @Final protected ModelPart leftHindLeg;
    @Shadow @Final protected ModelPart rightFrontLeg;
    @Shadow @Final protected ModelPart leftFrontLeg;

    @Override
    public ModelPart allayfolks$head() {
        return head;
    }

    @Override
    public ModelPart allayfolks$body() {
        return body;
    }

    @Override
    public ModelPart allayfolks$leg(int i) {
        // Indices 0 and 1 are the right and left front legs and 2 is the right hind leg; 3 and any
        // other value, negatives included, give the left hind leg.
        return switch (i) {
            case 0 -> rightFrontLeg;
            case 1 -> leftFrontLeg;
            case 2 -> rightHindLeg;
            default -> leftHindLeg;
        };
    }

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)V", at = @At("TAIL"))
    private void allayfolks$ranched(LivingEntityRenderState state, CallbackInfo ci) {
        if ((Object) this instanceof SheepModel || (Object) this instanceof SheepFurModel) {
            // Sheep models are left untouched.
            return;
        }
        // Unlike the cat and rabbit hooks, no id check happens here, so the raw ids go straight to
        // moveHead and legs.
        RanchedAnimals.moveHead(RanchedAnimals.idOf(state), head);
        PettedAnimals.legs(PettedAnimals.idOf(state), head, rightHindLeg, leftHindLeg, rightFrontLeg, leftFrontLeg);
    }
}
