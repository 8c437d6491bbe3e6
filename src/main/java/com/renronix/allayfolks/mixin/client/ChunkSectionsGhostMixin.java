package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.GhostWorldView;

import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While the ghost view hides the world, chunk section drawing is skipped.
// require = 0 so a missing target does not fail the mixin.
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsGhostMixin {
    /**
     * Cancelling at HEAD skips the whole group draw for this frame; require = 0 lets the mixin
     * apply even if the method is absent.
     */
    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true, require = 0)
    private void allayfolks$ghostHidesBlocks(CallbackInfo ci) {
        if (GhostWorldView.hidesWorld()) {
            ci.cancel();
        }
    }

    /**
     * The translucent pass is cancelled separately; without this, water would still be drawn.
     */
    @Inject(method = "renderOit", at = @At("HEAD"), cancellable = true, require = 0)
    private void allayfolks$ghostHidesWater(CallbackInfo ci) {
        if (GhostWorldView.hidesWorld()) {
            ci.cancel();
        }
    }
}
