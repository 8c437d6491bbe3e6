package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.fox.AdultFoxModel;
import net.minecraft.client.model.animal.fox.FoxModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.FoxRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Poses the adult fox's head, ears, tail and legs while it is being petted.
// Injected at the TAIL so it applies on top of the vanilla pose.
@Mixin(FoxModel.class)
public abstract class FoxModelMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/FoxRenderState;)V", at = @At("TAIL"))
    private void allayfolks$petted(FoxRenderState state, CallbackInfo ci) {
        // Only the adult model carries the named parts used below.
        int id = PettedAnimals.idOf(state);
        // FoxModel also covers non-adult models, so the instance is checked rather than relying on
        // the target class.
        if (id < 0 || !((Object) this instanceof AdultFoxModel)) {
            return;
        }
        ModelPart root = ((Model) (Object) this).root();
        // Ears are children of the head and the tail sits under the body, so their poses are
        // applied inside those parents.
        ModelPart head = root.getChild("head");
        PettedAnimals.pose(id, "head", head);
        PettedAnimals.pose(id, "right_ear", head.getChild("right_ear"));
        PettedAnimals.pose(id, "left_ear", head.getChild("left_ear"));
        PettedAnimals.pose(id, "tail", root.getChild("body").getChild("tail"));
        PettedAnimals.pose(id, "right_hind_leg", root.getChild("right_hind_leg"));
        PettedAnimals.pose(id, "left_hind_leg", root.getChild("left_hind_leg"));
        PettedAnimals.pose(id, "right_front_leg", root.getChild("right_front_leg"));
        PettedAnimals.pose(id, "left_front_leg", root.getChild("left_front_leg"));
    }
}
