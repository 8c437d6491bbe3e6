/*
 * Wraps the call in AvatarRenderer.renderHand that submits the first-person arm model part. When
 * the local player is not ghosting, the original call runs unchanged. Otherwise the arm is sent
 * with a translucent render type built from the skin texture and with a packed color. The alpha
 * follows a sine of the player's tick count plus the partial tick, so it changes smoothly between
 * ticks.
 */
package com.renronix.allayfolks.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.entity.GhostForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// In first person, a ghosting player's arm is drawn translucent and tinted,
// with its alpha pulsing slowly over time.
@Mixin(AvatarRenderer.class)
public abstract class PlayerRendererGhostMixin {
    /**
     * The first seven parameters mirror the wrapped submitModelPart call, and the ones after
     * original are renderHand's own arguments, captured so that skin can pick the texture.
     */
    @WrapOperation(method = "renderHand",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;"
                            + "submitModelPart(Lnet/minecraft/client/model/geom/ModelPart;"
                            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;"
                            + "IILnet/minecraft/client/renderer/texture/UvMapping;)V"))
    private void allayfolks$ghostArm(SubmitNodeCollector collector, ModelPart arm, PoseStack pose,
                                     RenderType type, int light, int overlay, UvMapping cutout,
                                     Operation<Void> original, PoseStack poseStack, SubmitNodeCollector collector2,
                                     int light1, Identifier skin, ModelPart arm1, boolean sleeve) {
        Minecraft mc = Minecraft.getInstance();
        // The check uses the local player, not the avatar being drawn, and when there is no player
        // the vanilla call runs.
        if (mc.player == null || !GhostForm.isGhosting(mc.player)) {
            original.call(collector, arm, pose, type, light, overlay, cutout);
            return;
        }
        float time = mc.player.tickCount + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // wave runs from 0 to 1, and sin(time * 0.12) completes one cycle about every 2π / 0.12 ≈
        // 52 ticks.
        float wave = 0.5F + 0.5F * Mth.sin(time * 0.12F);
        // Alpha ranges from 255 * 0.30 = 76 at wave 0 up to 255 * 0.46 ≈ 117 at wave 1, after
        // truncation.
        int alpha = (int) (255 * (0.30F + 0.16F * wave));
        // Alpha fills the top byte and the low 24 bits carry a fixed RGB tint, while light,
        // overlay and UV mapping pass through unchanged.
        collector.submitModelPart(arm, pose, RenderTypes.entityTranslucentCull(skin), light, overlay, cutout,
                alpha << 24 | 0xDCCCFF);
    }
}
