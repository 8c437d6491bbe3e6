package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.GhostWorldView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Raises Iris's blindness uniform to the ghost darkness, so shader packs
// darken the world for a ghost as well.
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CommonUniforms", remap = false)
public abstract class IrisUniformsMixin {
    @Inject(method = "getBlindness", at = @At("RETURN"), cancellable = true, require = 0)
    private static void allayfolks$ghostDark(CallbackInfoReturnable<Float> cir) {
        float dark = GhostWorldView.darkness();
        // Only raises the value; Iris's own blindness is never lowered.
        if (dark > cir.getReturnValue()) {
            cir.setReturnValue(dark);
        }
    }
}
