/*
 * After the adult feline model sets up its vanilla pose, a petting id is looked up for the render
 * state. When one exists, the head, both tail segments and all four legs are handed to
 * PettedAnimals.pose by name. Running at the tail of setupAnim puts the petting pose on top of
 * that frame's vanilla animation.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.feline.AdultFelineModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FelineRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Poses the adult feline's parts while it is being petted.
@Mixin(AdultFelineModel.class)
public abstract class CatModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/FelineRenderState;)V", at = @At("TAIL"))
    private void allayfolks$petted(FelineRenderState state, CallbackInfo ci) {
        int id = PettedAnimals.idOf(state);
        // A negative id means the animal is not being petted, so the vanilla pose is left as it
        // is.
        if (id < 0) {
            return;
        }
        ModelPart root = ((Model) (Object) this).root();
        // Each part is fetched from the root by its model name, and the same string is passed as
        // the pose key, so the two must stay in step.
        PettedAnimals.pose(id, "head", root.getChild("head"));
        PettedAnimals.pose(id, "tail1", root.getChild("tail1"));
        PettedAnimals.pose(id, "tail2", root.getChild("tail2"));
        PettedAnimals.pose(id, "right_hind_leg", root.getChild("right_hind_leg"));
        PettedAnimals.pose(id, "left_hind_leg", root.getChild("left_hind_leg"));
        PettedAnimals.pose(id, "right_front_leg", root.getChild("right_front_leg"));
        PettedAnimals.pose(id, "left_front_leg", root.getChild("left_front_leg"));
    }
}
