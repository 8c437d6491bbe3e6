/*
 * Runs after LevelExtractor.extract has filled the level render state, and while GhostWorldView
 * reports the world hidden it overwrites the stored cloud color with 0. Because it injects at the
 * tail, vanilla computes its value first and this then replaces it. With require = 0 the mixin
 * still applies if extract is not found.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.GhostWorldView;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// While the ghost view hides the world, the extracted cloud color is zeroed
// after extraction.
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorGhostMixin {
    @Shadow @Final private LevelRenderState levelRenderState;

    @Inject(method = "extract", at = @At("TAIL"), require = 0)
    private void allayfolks$ghostHidesClouds(CallbackInfo ci) {
        if (GhostWorldView.hidesWorld()) {
            levelRenderState.cloudColor = 0;
        }
    }
}
