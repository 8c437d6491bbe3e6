// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/** Takes the draws of a frame in one submit order. */
public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor);

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int packedLight,
                         int packedOverlay, @Nullable net.minecraft.client.renderer.texture.UvMapping sprite, int color);

    /** The same, untinted (white). */
    default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int packedLight,
                                 int packedOverlay, @Nullable net.minecraft.client.renderer.texture.UvMapping sprite) {
        submitModelPart(part, poseStack, renderType, packedLight, packedOverlay, sprite, -1);
    }

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int packedLight, int packedOverlay, int color, @Nullable TextureAtlasSprite sprite,
                         int outlineColor);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int order);
}
