/*
 * Draws a skull shot as only the head of the allay model, in one fixed undead skin and with the
 * undead animations. Each frame addRenderData stores the shot's interpolated yaw and pitch on the
 * render state, and applyRotations reads them back to turn, shrink and lower the model so the
 * head's centre lands on the shot's position. adjustModelBonesForRender then hides every bone
 * outside the head set, and block light is pinned at full.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.cache.model.GeoBone;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AllayShots;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class AllaySkullRenderer extends GeoEntityRenderer<AllayShots.Skull, EntityRenderState> {

    public AllaySkullRenderer(EntityRendererProvider.Context context) {
        // Model and texture are both built from SKIN, so changing SKIN swaps both together; the
        // animations stay on allay/undead whatever the skin.
        super(context, new GeoModel<>() {

            @Override
            public Identifier getModelResource(GeoRenderState renderState) {
                return AllayFolks.id("allay/" + SKIN);
            }

            @Override
            public Identifier getTextureResource(GeoRenderState renderState) {
                return AllayFolks.id("textures/entity/allay/" + SKIN + ".png");
            }

            @Override
            public Identifier getAnimationResource(AllayShots.Skull animatable) {
                return AllayFolks.id("allay/undead");
            }

        });

        // No shadow is drawn under the skull.
        this.shadowRadius = 0F;
    }

    /** The shot's heading, interpolated for the frame. */
    private static final DataTicket<Float> YAW = DataTicket.create("allayfolks_skull_yaw", Float.class);
    private static final DataTicket<Float> PITCH = DataTicket.create("allayfolks_skull_pitch", Float.class);

    /** The skull's size against the allay model. */
    private static final float SCALE = 0.6F;

    /** Height of the head's centre in the model, lowered to the shot's origin. */
    private static final float HEAD_CENTRE_Y = 24F / 16F;

    /** The only bones drawn; every other bone is skipped. */
    private static final Set<String> HEAD_BONES = Set.of("base", "h_head", "h_eyes", "h_blush");

    private static final String SKIN = "undead_wither3";

    @Override
    public void addRenderData(AllayShots.Skull shot, @Nullable Void relatedObject, EntityRenderState renderState,
            float partialTick) {
        // rotLerp takes yaw the short way across the wrap, so going from 170 to -170 passes
        // through 180 rather than 0; pitch never wraps, so plain lerp is used for it.
        renderState.addGeckolibData(YAW, Mth.rotLerp(partialTick, shot.yRotO, shot.getYRot()));
        renderState.addGeckolibData(PITCH, Mth.lerp(partialTick, shot.xRotO, shot.getXRot()));
    }

    @Override
    protected void applyRotations(RenderPassInfo<EntityRenderState> renderPassInfo, PoseStack poseStack, float nativeScale) {
        EntityRenderState renderState = renderPassInfo.renderState();

        // The pose applies these last-listed steps to vertices first: drop, then scale, then turn,
        // so the skull pivots about the head's centre. With no stored data, the default of 0
        // leaves it unturned.
        poseStack.rotateDegrees(Axis.YP, -renderState.getOrDefaultGeckolibData(YAW, 0F));
        poseStack.rotateDegrees(Axis.XP, -renderState.getOrDefaultGeckolibData(PITCH, 0F));

        poseStack.scale(SCALE, SCALE, SCALE);
        // This translate sits inside the scaled space, so the 1.5 model units lower the head by
        // 0.9 blocks in the world.
        poseStack.translate(0F, -HEAD_CENTRE_Y, 0F);
    }

    /** The skull is always fully lit. */
    @Override
    protected int getBlockLightLevel(AllayShots.Skull shot, BlockPos pos) {
        // The pos is ignored, so the skull is just as bright in darkness as in light.
        return 15;
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<EntityRenderState> renderPassInfo, BoneSnapshots snapshots) {
        // Children are skipped along with a skipped bone, so a listed bone whose parent is not
        // listed is hidden as well.
        for (GeoBone bone : renderPassInfo.model().boneLookup().get().values()) {
            if (HEAD_BONES.contains(bone.name()))
                continue;

            snapshots.get(bone)
                    .skipRender(true)
                    .skipChildrenRender(true);
        }
    }

}
