package com.renronix.allayfolks.client.renderer;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.PhotoPictures;
import com.renronix.allayfolks.item.PhotoItem;
import com.renronix.allayfolks.registry.ModItems;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.client.renderer.entity.state.ItemFrameRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderItemInFrameEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Draws the photo item as a sheet of paper with its picture set into a window: as a
 * special model in hand and in the inventory, and in item frames through
 * {@link RenderItemInFrameEvent}.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class PhotoItemRenderer implements SpecialModelRenderer<UUID> {

    // paper block 0.875 wide and 0.96875 tall; the picture is the window left by its inset
    private static final float PAPER_W = 14F / 16F;
    /**
     * 0.04375 per side, so PIC_W = 0.875 - 0.0875 = 0.7875.
     */
    private static final float EDGE    = 0.7F / 16F;
    private static final float PIC_W   = PAPER_W - 2 * EDGE;

    // a square window, with a wider foot of paper below it
    private static final float PIC_H   = PIC_W;
    /**
     * Matches the gap below the window: 0.96875 - 0.7875 - 0.04375 = 0.1375.
     */
    private static final float FOOT    = 0.1375F;
    private static final float PAPER_H = 0.96875F;

    // paper front, paper back, and the grey shown while there is no picture
    private static final int   PAPER      = 0xFFF4EFE2;
    private static final int   PAPER_BACK = 0xFFE4DDCB;
    private static final int   WAITING    = 0xFF8A8A84;

    /**
     * Carries the framed photo's id from the frame's render state into onRenderInFrame.
     */
    private static final ContextKey<UUID> FRAMED = new ContextKey<>(AllayFolks.id("framed_photo"));

    /** The marker for "a photo, but no print" — a null context value reads back as absent. */
    private static final UUID NO_PICTURE = new UUID(0L, 0L);

    @SubscribeEvent
    static void register(RegisterSpecialModelRendererEvent event) {
        event.register(AllayFolks.id("photo"), Unbaked.MAP_CODEC);
    }

    @SubscribeEvent
    static void addRenderData(RegisterRenderStateModifiersEvent event) {
        // The anonymous subclass keeps the generic frame renderer type that the modifier is
        // registered against.
        event.registerEntityModifier(new TypeToken<ItemFrameRenderer<ItemFrame>>() {}, (entity, state) -> {
            ItemStack stack = entity.getItem();

            // A non-photo stack stores null, so onRenderInFrame stands aside. A photo without a
            // print stores NO_PICTURE, so it is still drawn as a print.
            UUID photo = stack.is(ModItems.PHOTO.get()) ? PhotoItem.photoOf(stack) : null;
            state.setRenderData(FRAMED, stack.is(ModItems.PHOTO.get())
                    ? photo != null ? photo : NO_PICTURE : null);
        });
    }

    // ── in hand, and the model's ───────────────────────────────────

    @Override
    public @Nullable UUID extractArgument(ItemStack stack) {
        UUID photo = PhotoItem.photoOf(stack);

        // Never null, so a photo with no print still draws, with the grey window; drawPrint tells
        // the two apart by NO_PICTURE.
        return photo != null ? photo : NO_PICTURE;
    }

    @Override
    public void submit(@Nullable UUID photo, PoseStack pose, SubmitNodeCollector tasks, int light, int overlay,
                       boolean hasFoil, int outlineColor) {

        pose.pushPose();
        // drawPrint centres the print on the origin, so this moves it to the middle of the model's
        // unit block.
        pose.translate(0.5F, 0.5F, 0.5F);
        drawPrint(pose, tasks, photo, light, 0F);
        pose.popPose();
    }

    public void getExtents(Consumer<Vector3fc> output) {
        // (16 - 14) / 2 / 16 = 0.0625 on x and (16 - 15.5) / 2 / 16 = 0.015625 on y. Z spans the
        // back at 0.46875 up to just past the picture at 0.503125.
        output.accept(new Vector3f((16F - PAPER_W * 16F) / 2F / 16F, (16F - PAPER_H * 16F) / 2F / 16F, 0.46875F));
        output.accept(new Vector3f(1F - (16F - PAPER_W * 16F) / 2F / 16F, 1F - (16F - PAPER_H * 16F) / 2F / 16F, 0.50625F));
    }

    // ── on a wall ──────────────────────────────────────────────────

    @SubscribeEvent
    static void onRenderInFrame(RenderItemInFrameEvent event) {
        ItemFrameRenderState frame = event.getItemFrameRenderState();
        UUID photo = frame.getRenderData(FRAMED);

        // Null means the frame holds something other than a photo, so returning before the cancel
        // leaves vanilla to draw it.
        if (photo == null) return;
        // Cancelled so the flat photo item is not drawn on top of the print.
        event.setCanceled(true);

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // the frame's turning, then flipped to face out of the frame
        pose.rotateDegrees(Axis.ZP, -frame.rotation * 45F + frame.rotation % 4 * 90F);
        pose.rotateDegrees(Axis.ZP, 180F);
        pose.rotateDegrees(Axis.XP, 180F);

        // scaled so the longer side of the paper fills the frame, and pushed slightly forward
        float scale = 1F / Math.max(PAPER_W, PAPER_H);
        pose.scale(scale, scale, scale);
        // This comes after the scale, so dividing by scale keeps the push at 0.03125 in frame
        // units.
        pose.translate(0F, 0F, 0.03125F / scale);

        drawPrint(pose, event.getSubmitNodeCollector(), photo, frame.lightCoords, 0F);

        pose.popPose();
    }

    /**
     * The paper, its back, and the picture window in front of the paper; the window is grey
     * while there is no picture to show.
     */
    private static void drawPrint(PoseStack pose, SubmitNodeCollector tasks, @Nullable UUID photo, int light, float z) {

        float x0 = -PAPER_W / 2F, y0 = -PAPER_H / 2F, x1 = PAPER_W / 2F, y1 = PAPER_H / 2F;
        // the window stands a foot above the bottom of the paper
        float top = y1 - EDGE;
        float bottom = top - PIC_H;
        float left = x0 + EDGE, right = x1 - EDGE;
        // 0.003125 in front of the paper face, so the window and the sheet never share a depth.
        float picture = z + 0.003125F;

        // NO_PICTURE skips the lookup. Any null texture gets the grey window instead.
        Identifier tex = photo != null && !NO_PICTURE.equals(photo) ? PhotoPictures.get(photo) : null;

        tasks.submitCustomGeometry(pose, RenderTypes.text(PhotoPictures.paper()), (entry, buffer) -> {
            Matrix4f mat = entry.pose();
            // the sheet and its back, and a grey window while there is no picture
            quad(buffer, mat, x0, y0, x1, y1, z, PAPER, false, light);
            // Reversed winding makes this quad face the other way, 0.03125 behind the front.
            quad(buffer, mat, x0, y0, x1, y1, z - 0.03125F, PAPER_BACK, true, light);

            if (tex == null)
                quad(buffer, mat, left, bottom, right, top, picture, WAITING, false, light);
        });

        // The picture goes in its own submission because each render type is bound to one texture.
        if (tex != null)
            tasks.submitCustomGeometry(pose, RenderTypes.text(tex), (entry, buffer) ->
                    quad(buffer, entry.pose(), left, bottom, right, top, picture, 0xFFFFFFFF, false, light));
    }

    private static void quad(VertexConsumer buffer, Matrix4f mat, float x0, float y0, float x1, float y1,
                             float z, int argb, boolean back, int light) {

        // Alpha uses >>> so an opaque 0xFF.. colour does not sign-extend to a negative value; the
        // other channels are masked.
        int a = argb >>> 24, r = argb >> 16 & 0xFF, g = argb >> 8 & 0xFF, b = argb & 0xFF;

        if (!back) {
            buffer.addVertex(mat, x0, y0, z).setColor(r, g, b, a).setUv(0, 1).setLight(light);
            buffer.addVertex(mat, x1, y0, z).setColor(r, g, b, a).setUv(1, 1).setLight(light);
            buffer.addVertex(mat, x1, y1, z).setColor(r, g, b, a).setUv(1, 0).setLight(light);
            buffer.addVertex(mat, x0, y1, z).setColor(r, g, b, a).setUv(0, 0).setLight(light);
        } else {
            // Same corners and UVs as the front, in reverse order, so only the facing flips and
            // the texture is not mirrored.
            buffer.addVertex(mat, x0, y1, z).setColor(r, g, b, a).setUv(0, 0).setLight(light);
            buffer.addVertex(mat, x1, y1, z).setColor(r, g, b, a).setUv(1, 0).setLight(light);
            buffer.addVertex(mat, x1, y0, z).setColor(r, g, b, a).setUv(1, 1).setLight(light);
            buffer.addVertex(mat, x0, y0, z).setColor(r, g, b, a).setUv(0, 1).setLight(light);
        }
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<UUID> {

        /**
         * The renderer has no settings, so a unit codec decodes to a single instance.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        public MapCodec<Unbaked> type() { return MAP_CODEC; }

        @Override
        public PhotoItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            return new PhotoItemRenderer();
        }
    }
}
