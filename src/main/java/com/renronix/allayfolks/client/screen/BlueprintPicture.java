package com.renronix.allayfolks.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.build.BuilderPayloads;
import com.renronix.allayfolks.client.renderer.AllayDraw;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;

import org.joml.Vector2f;

/**
 * The blueprint preview: the shape's blocks drawn in their own textures, slowly turning, submitted
 * as a "picture in picture" through a {@link PictureInPictureRenderState}.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BlueprintPicture extends PictureInPictureRenderer<BlueprintPicture.State> {
    public record State(
            BuilderPayloads.ShapePayload payload,
            BlockState[] palette,
            float blockScale,
            float turn,
            int x0, int y0, int x1, int y1,
            @Nullable ScreenRectangle scissorArea,
            @Nullable ScreenRectangle bounds
    ) implements PictureInPictureRenderState {
        public float scale() {
            return blockScale;
        }
    }

    @SubscribeEvent
    static void register(RegisterPictureInPictureRenderersEvent event) {
        // Without this registration, submitted States have no renderer to draw them.
        event.register(State.class, BlueprintPicture::new);
    }

    /**
     * Submits one frame's blueprint for the pass to draw later.
     *
     * @param x centre, in GUI coordinates
     * @param y centre, in GUI coordinates
     * @param box the size of the square it fits in, in GUI pixels
     */
    public static void draw(GuiGraphicsExtractor graphics, BuilderPayloads.ShapePayload payload,
                            BlockState[] palette, float x, float y, int box, long time) {
        float sx = payload.sizeX(), sy = payload.sizeY(), sz = payload.sizeZ();
        float hypo = (float) Math.sqrt(sx * sx + sz * sz);
        // Fit the turning footprint's diagonal as well as the height seen from the tilted view.
        float fit = Math.max(hypo, sy * 0.95F + hypo * 0.42F);
        // The floor of 1 avoids a huge or infinite scale when every size is zero.
        float scale = box / Math.max(1F, fit);
        // Snap to whole pixels.
        Vector2f origin = graphics.pose().transformPosition(x, y, new Vector2f());
        // This adds one pixel on each side. A 64 box gives a half of 33, so a 66-pixel square.
        int half = box / 2 + 1;
        int x0 = Math.round(origin.x) - half;
        int y0 = Math.round(origin.y) - half;
        int x1 = x0 + 2 * half;
        int y1 = y0 + 2 * half;
        // The current scissor goes along with the state, so the picture is clipped like the rest
        // of the screen.
        ScreenRectangle scissorArea = graphics.peekScissorStack();
        // Taking the remainder first keeps float precision on long-running worlds. A time of 6000
        // gives a 90° turn.
        float turn = (time % 24000L) / 24000F * 360F; // one turn per in-game day
        graphics.submitPictureInPictureRenderState(new State(
                payload, palette, scale, turn, x0, y0, x1, y1, scissorArea,
                PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea)));
    }

    public BlueprintPicture(MultiBufferSource.BufferSource buffers) {
        super(buffers);
    }

    public Class<State> getRenderStateClass() {
        return State.class;
    }

    protected float getTranslateY(int height, int guiScale) {
        // Centre the shape vertically in the texture.
        return height / 2F;
    }

    @Override
    protected void renderToTexture(State state, PoseStack pose, SubmitNodeCollector subs) {
        // Lighting is set on each draw, before any block is submitted.
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ITEMS_3D);
        BuilderPayloads.ShapePayload shape = state.payload();
        // Tilt, turn, then centre the shape on the origin.
        pose.rotateDegrees(Axis.XP, 25F);
        pose.rotateDegrees(Axis.YP, state.turn());
        pose.translate(-shape.sizeX() / 2F, -shape.sizeY() / 2F, -shape.sizeZ() / 2F);
        AllayDraw draw = new AllayDraw(subs);
        for (int packed : shape.blocks()) {
            // Palette index in the top bits, then 7 bits each of z, y and x.
            int idx = packed >>> 21;
            // Indices past the palette are skipped.
            if (idx >= state.palette().length) continue;
            pose.pushPose();
            // Each coordinate ranges over 0..127. For example, (2 << 21) | (3 << 14) | (4 << 7) |
            // 5 is palette entry 2 at x 5, y 4, z 3.
            pose.translate(packed & 127, (packed >> 7) & 127, (packed >> 14) & 127);
            try {
                // Full-bright.
                draw.block(state.palette()[idx], pose, LightTexture.FULL_BRIGHT);
            } catch (RuntimeException ignored) {
                // A block that cannot be drawn leaves a hole instead of breaking the preview.
            }
            pose.popPose();
        }
    }

    protected String getTextureLabel() {
        return "allayfolks blueprint";
    }

}
