// Stand-in for Minecraft's frame draw list: only what the stand-in host needs.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;

/**
 * The draws submitted for one frame. A model is posed from its state when submitted; draw() runs
 * each custom geometry writer at its captured pose into a buffer of its type that only counts (no GL here).
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private record Geometry(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    private final List<Geometry> geometry = new ArrayList<>();

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        geometry.add(new Geometry(poseStack.last().copy(), renderType, renderer));
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int packedLight, int color, int backgroundColor, int outlineColor) {
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int packedLight,
                                int packedOverlay, @Nullable net.minecraft.client.renderer.texture.UvMapping sprite, int color) {
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int packedLight, int packedOverlay, int color, @Nullable TextureAtlasSprite sprite,
                                int outlineColor) {
        model.setupAnim(state);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int order) {
    }

    /** Runs the geometry writers submitted since the last draw. */
    public void draw() {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        List<Geometry> submitted = List.copyOf(geometry);
        geometry.clear();
        for (Geometry g : submitted) {
            g.renderer().render(g.pose(), buffers.getBuffer(g.renderType()));
        }
    }
}
