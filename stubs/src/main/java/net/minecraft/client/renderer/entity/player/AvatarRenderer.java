// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Draws a player-shaped entity, and its arms in first person. */
public class AvatarRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, PlayerModel model) {
        super(context, model, 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    public void renderRightHand(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, Identifier skin,
                                boolean sleeve) {
        renderHand(poseStack, renderTasks, packedLight, skin, model.rightArm, sleeve);
    }

    public void renderLeftHand(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, Identifier skin,
                               boolean sleeve) {
        renderHand(poseStack, renderTasks, packedLight, skin, model.leftArm, sleeve);
    }

    /** Submits the arm in its rest pose with the skin (the sleeve is part of the arm here). */
    private void renderHand(PoseStack poseStack, SubmitNodeCollector renderTasks, int packedLight, Identifier skin,
                            net.minecraft.client.model.geom.ModelPart arm, boolean sleeve) {
        // This stub ignores the sleeve flag, unlike Minecraft, which sets the sleeve parts'
        // visibility from it before drawing the arm.
        arm.resetPose();
        arm.visible = true;
        renderTasks.submitModelPart(arm, poseStack, net.minecraft.client.renderer.rendertype.RenderTypes.entitySolid(skin),
                packedLight, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, null);
    }
}
