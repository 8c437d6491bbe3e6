/*
 * Hooks the end of RabbitModel.setupAnim and, for an adult rabbit with a petting id, passes its
 * head, ears, tail, front legs and haunches to PettedAnimals.turnOnly. Each call gives a pose key,
 * the part, a base rotation array and, for the ears, the name of the part they sit under. Parts
 * are reached through the nested model tree. The head, the tail and the frontlegs group hang under
 * body, while the backlegs group hangs off the root.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.PettedAnimals;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.animal.rabbit.AdultRabbitModel;
import net.minecraft.client.model.animal.rabbit.RabbitModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RabbitRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Turns the adult rabbit's parts while it is being petted; each part is given
// its base rotation (x, y, z in radians).
@Mixin(RabbitModel.class)
public abstract class RabbitModelMixin {
    /**
     * Converted to degrees, 0.2617994 is 15, 0.3490659 is 20 and 0.17453292 is 10.
     */
    private static final float[] NONE = {0, 0, 0};
    private static final float[] RIGHT_EAR = {0.0F, -0.2617994F, 0.0F};
    private static final float[] LEFT_EAR = {0.0F, 0.2617994F, 0.0F};
    private static final float[] TAIL = {-0.3490659F, 0.0F, 0.0F};
    private static final float[] FRONT_LEG = {-0.17453292F, 0.0F, 0.0F};
    private static final float[] HAUNCH = {-0.34906584F, 0.0F, 0.0F};

    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/RabbitRenderState;)V", at = @At("TAIL"))
    private void allayfolks$petted(RabbitRenderState state, CallbackInfo ci) {
        int id = PettedAnimals.idOf(state);
        // Rabbits that are not being petted return early, and the instanceof check limits the
        // changes to AdultRabbitModel, whose child names are used below.
        if (id < 0 || !((Object) this instanceof AdultRabbitModel)) {
            return;
        }
        ModelPart root = ((Model) (Object) this).root();
        ModelPart body = root.getChild("body");
        ModelPart head = body.getChild("head");
        PettedAnimals.turnOnly(id, "head", head, NONE, null);
        // The ears pass "head" as the last argument, naming the part they are nested under, while
        // every other part passes null.
        PettedAnimals.turnOnly(id, "right_ear", head.getChild("right_ear"), RIGHT_EAR, "head");
        PettedAnimals.turnOnly(id, "left_ear", head.getChild("left_ear"), LEFT_EAR, "head");
        PettedAnimals.turnOnly(id, "tail", body.getChild("tail"), TAIL, null);
        ModelPart front = body.getChild("frontlegs");
        PettedAnimals.turnOnly(id, "right_front_leg", front.getChild("right_front_leg"), FRONT_LEG, null);
        PettedAnimals.turnOnly(id, "left_front_leg", front.getChild("left_front_leg"), FRONT_LEG, null);
        ModelPart back = root.getChild("backlegs");
        // The hind legs use the keys right_haunch and left_haunch even though their model children
        // are right_hind_leg and left_hind_leg, so here the pose keys differ from the part names.
        PettedAnimals.turnOnly(id, "right_haunch", back.getChild("right_hind_leg"), HAUNCH, null);
        PettedAnimals.turnOnly(id, "left_haunch", back.getChild("left_hind_leg"), HAUNCH, null);
    }
}
