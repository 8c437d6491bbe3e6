// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** The GUI drawing target. Drawing does nothing here; the pose, scissor stack and size are kept. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * Empty in this stub, whereas Minecraft starts a new stratum of the GUI render state, so later
     * drawing lands above earlier drawing.
     */
    public void nextStratum() {
    }

    public void enableScissor(int left, int top, int right, int bottom) {
        ScreenRectangle rect = new ScreenRectangle(left, top, right - left, bottom - top);
        ScreenRectangle outer = scissors.peek();
        scissors.push(outer == null ? rect : outer.intersection(rect));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    @Nullable
    public ScreenRectangle peekScissorStack() {
        return scissors.peek();
    }

    public boolean containsPointInScissor(int x, int y) {
        ScreenRectangle top = scissors.peek();
        return top == null || top.containsPoint(x, y);
    }

    /**
     * Records nothing in this stub, whereas Minecraft submits a filled rectangle. The same holds
     * for every drawing call below (text, sprites, blits, items, entities), so nothing drawn can
     * be read back.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, @Nullable String text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, float alpha) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void item(net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int x, int y, int seed) {
    }

    public void fakeItem(ItemStack stack, int x, int y) {
    }

    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {
    }

    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
                       @Nullable Quaternionf cameraAngle, int x0, int y0, int x1, int y1) {
    }

    /**
     * Dropped in this stub, whereas Minecraft adds the state to the GUI render state for drawing
     * this frame.
     */
    public void submitPictureInPictureRenderState(PictureInPictureRenderState state) {
    }

    /**
     * No tooltip is kept in this stub, whereas Minecraft stores it and draws it at the end of the
     * frame. The same holds for the other tooltip setters below.
     */
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
    }

    public void setTooltipForNextFrame(List<FormattedCharSequence> lines, int x, int y) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }
}
