package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.entity.AbstractModAllay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * <h2>Client reads of the builder system</h2>
 * <p>
 * Draws the world-space plates over builder crates, and builds the need rows the builder screens list -
 * what is still needed and how much of it the player is carrying.
 * </p>
 */
public final class BuilderTrackers {

    /**
     * Static helpers only.
     */
    private BuilderTrackers() {
    }

    // ---- Plates -------------------------------------------------------------------------------------

    /**
     * A crate reported for drawing this frame; the list is cleared once the plates are drawn.
     */
    private record SeenCrate(BlockPos pos, @Nullable UUID builder, String name, int missing,
                             String building, String variant) {
    }

    private static final List<SeenCrate> SEEN_CRATES = new ArrayList<>();

    /**
     * The position is stored immutable so a reused mutable position cannot change it later.
     * Reports past 64 are dropped until the next normal pass clears the list.
     */
    public static void seeCrate(BlockPos pos, @Nullable UUID builder, String name, int missing,
                                String building, String variant) {
        // at most 64 crates are kept per frame
        if (SEEN_CRATES.size() < 64) SEEN_CRATES.add(new SeenCrate(pos.immutable(), builder, name, missing, building, variant));
    }

    /** Whether the camera is inside the box's horizontal footprint. */
    static boolean inZone(Vec3 camera, BoundingBox box) {
        // Box maxima are inclusive block coordinates, hence +1, and the bounds are strict. A box
        // with minX 10 and maxX 12 contains camera x only in (10, 13).
        return camera.x > box.minX() && camera.x < box.maxX() + 1
                && camera.z > box.minZ() && camera.z < box.maxZ() + 1;
    }

    // ---- See-through layer --------------------------------------------------------------------------

    /**
     * Crates with a clear line of sight, held back from the normal pass and drawn in the see-through pass.
     */
    private static final List<SeenCrate> ON_TOP = new ArrayList<>();

    private static boolean seeThrough;

    /** Turns see-through drawing on or off. */
    public static void seeThrough(boolean on) {
        seeThrough = on;
    }

    /** Flushes the batch when drawing see-through. */
    public static void layer(SubmitBuffers buffers) {
        if (seeThrough) buffers.endBatch();
    }

    /**
     * Checks the line of sight to a point just above where the crate's plate hangs.
     */
    private static boolean inPlainSight(Minecraft minecraft, Vec3 camera, SeenCrate crate) {
        // The plate anchor sits 1.25 above the crate, and the check aims 0.3 above that.
        return inPlainSight(minecraft, camera,
                new Vec3(crate.pos.getX() + 0.5, crate.pos.getY() + 1.25 + 0.3, crate.pos.getZ() + 0.5));
    }

    /**
     * Whether the camera looks roughly toward the crate, at its base or at plate height; the cone widens
     * with distance.
     */
    static boolean lookedAt(Minecraft minecraft, Vec3 camera, BlockPos crate) {
        // look is used as a unit vector. along is the distance along the view line and off is the
        // distance from it. At along = 10 the cone radius is 0.9 + 0.4 = 1.3 blocks.
        Vec3 look = new Vec3(new org.joml.Vector3f(minecraft.gameRenderer.mainCamera().forwardVector()));
        // Tries the crate's middle, then a point near plate height; either one is enough.
        for (double up : new double[]{0.5, 1.85}) {
            Vec3 to = new Vec3(crate.getX() + 0.5, crate.getY() + up, crate.getZ() + 0.5).subtract(camera);
            double along = to.dot(look);
            // Points behind the camera never count.
            if (along <= 0) continue;

            double off = to.subtract(look.scale(along)).length();
            if (off < 0.9 + 0.04 * along) return true;
        }
        return false;
    }

    /** Whether no block stands between the camera and the point, checked up to just short of it. */
    public static boolean inPlainSight(Minecraft minecraft, Vec3 camera, Vec3 plate) {
        // Without a level or player nothing is in plain sight, so every crate stays in the normal
        // pass.
        if (minecraft.level == null || minecraft.player == null) return false;

        Vec3 along = plate.subtract(camera);
        double length = along.length();
        // Points closer than 0.2 count as visible without a ray. This also keeps the division
        // below away from a zero length.
        if (length < 0.2) return true;

        // The ray stops 0.1 short of the point, so a block at the point itself does not count as
        // in the way. For a 5-block gap the ray ends 4.9 along.
        Vec3 end = camera.add(along.scale((length - 0.1) / length));
        return minecraft.level.clip(new ClipContext(camera, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, minecraft.player)).getType() == HitResult.Type.MISS;
    }

    static void drawCratePlates(Minecraft minecraft, PoseStack pose, SubmitBuffers buffers,
                                Vec3 camera, @Nullable BoundingBox shownBox, int shownAllayId,
                                String shownName, boolean onTop) {
        // The normal pass moves crates in plain sight to ON_TOP; the see-through pass then draws those.
        List<SeenCrate> crates;
        // The normal pass must run before the see-through pass in a frame. It moves crates with a
        // clear line of sight into ON_TOP, and the see-through pass draws and empties exactly
        // those. Both lists are cleared here even when nothing is drawn afterwards.
        if (onTop) {
            crates = new ArrayList<>(ON_TOP);
            ON_TOP.clear();
        } else {
            crates = new ArrayList<>();
            for (SeenCrate crate : SEEN_CRATES) (inPlainSight(minecraft, camera, crate) ? ON_TOP : crates).add(crate);
            SEEN_CRATES.clear();
        }
        if (crates.isEmpty() || minecraft.level == null || minecraft.gui.hud.isHidden()) return;

        // The flag picks see-through render types and per-layer flushing for everything drawn
        // below. The finally resets it even if drawing throws, so later drawing is not left in
        // see-through mode.
        seeThrough = onTop;
        try { drawCratePlates(minecraft, pose, buffers, camera, shownBox, shownAllayId, shownName, crates); }
        finally { seeThrough = false; }
    }

    private static void drawCratePlates(Minecraft minecraft, PoseStack pose, SubmitBuffers buffers,
            Vec3 camera, @Nullable BoundingBox shownBox, int shownAllayId, String shownName,
            List<SeenCrate> crates) {
        Entity shownAllay = shownBox == null ? null : minecraft.level.getEntity(shownAllayId);
        java.util.UUID shownUuid = shownAllay == null ? null : shownAllay.getUUID();

        for (SeenCrate crate : crates) {
            double x = crate.pos.getX() + 0.5;
            double y = crate.pos.getY() + 1.25;
            double z = crate.pos.getZ() + 0.5;

            // The shown allay's own crate: hidden while the camera is inside its box and not looking at it,
            // otherwise it gets the detailed plate.
            if (shownUuid != null && shownUuid.equals(crate.builder)) {
                // Inside the box the shown crate is skipped unless looked at. The continue after
                // drawing keeps it from also getting the plain plate.
                if (inZone(camera, shownBox) && !lookedAt(minecraft, camera, crate.pos)) continue;
                drawShownPlate(minecraft, pose, buffers, camera, x, y, z, shownAllayId, shownName);
                continue;
            }

            // A crate's own variant is used only when it has no builder. Otherwise the builder is
            // looked up among loaded entities, falling back to "basic".
            String variant = AllayGui.skinOf(crate.builder == null && !crate.variant.isEmpty()
                    ? crate.variant : variantOf(minecraft, crate.builder));
            String title = crate.name;
            String line;
            int colour;
            // -2 is the only special value. Any other missing value of zero or below shows the
            // ready line.
            if (crate.missing == -2) {
                // nobody on it: title is the planned building, else the crate's name, else the block's name
                title = !crate.building.isEmpty() ? crate.building : !crate.name.isEmpty() ? crate.name
                        : net.minecraft.network.chat.Component.translatable("block.allayfolks.builder_crate").getString();
                line = net.minecraft.network.chat.Component.translatable("block.allayfolks.builder_crate.label_left").getString();
                colour = WARN;
            } else if (crate.missing > 0) {
                line = net.minecraft.network.chat.Component.translatable("block.allayfolks.builder_crate.label_missing", count(crate.missing)).getString();
                colour = WARN;
            } else {
                line = net.minecraft.network.chat.Component.translatable("block.allayfolks.builder_crate.label_ready").getString();
                colour = GREEN;
            }
            drawPlate(minecraft, pose, buffers, camera, x, y, z, variant, title, "", 0, 0, line, colour);
        }
        // flush what the plates submitted
        buffers.endBatch();
    }

    /** The plate over the crate of the allay shown in the screen, built from its watched state. */
    private static void drawShownPlate(Minecraft minecraft, PoseStack pose, SubmitBuffers buffers,
                                       Vec3 camera, double x, double y, double z,
                                       int allayId, String name) {
        var info = com.renronix.allayfolks.client.BuilderWatch.shownInfo();
        var state = info == null ? null : info.state();
        String variant = AllayGui.skinOf(info != null && !info.variant().isEmpty()
                ? info.variant() : variantOf(minecraft, allayId));
        String title = state != null && !state.name().isEmpty() ? state.name() : name;
        int done = state == null ? 0 : state.done();
        int total = state == null ? 0 : state.total();

        String line;
        int colour;
        if (state == null) {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.asking").getString();
            colour = FAINT;
        } else if (state.built()) {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.built").getString();
            colour = GREEN;
            // A built state always shows a full bar, even when total was 0: done = total = 1.
            done = total = Math.max(1, total);
        } else if (!state.waitingItem().isEmpty()) {
            net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(state.waitingItem()));
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.needs",
                    count(state.waitingCount()), new ItemStack(item).getHoverName()).getString();
            colour = WARN;
        } else if (state.inTheWay() > 0 && state.done() >= state.total()) {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.in_the_way", state.inTheWay()).getString();
            colour = WARN;
        } else if (total == 0) {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.looking").getString();
            colour = FAINT;
        } else {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.building",
                    count(total - done)).getString();
            colour = GREEN;
        }
        // Status 1 replaces whatever line was chosen but keeps the progress count and bar.
        if (info != null && info.status() == 1) {
            line = net.minecraft.network.chat.Component.translatable("screen.allayfolks.builder.plate.away").getString();
            colour = FAINT;
        }

        // No progress text and no bar when total is 0.
        String progress = total > 0 ? count(done) + " / " + count(total) : "";
        drawPlate(minecraft, pose, buffers, camera, x, y, z, variant, title, progress, done, total, line, colour);
    }

    /**
     * One world-space plate: skinned window, allay face, title, optional progress count and bar, and a
     * status line. Scaled with distance so it stays readable.
     */
    private static void drawPlate(Minecraft minecraft, PoseStack pose, SubmitBuffers buffers,
            Vec3 camera, double x, double y, double z,
            String variant, String title, String progress, int done, int total, String line, int colour) {
        Font font = minecraft.font;
        boolean bar = total > 0;
        // The width is at least 110 + 14 = 124. Title and progress get 20 extra for the face
        // column. A title 150 wide gives w = 184.
        float w = Math.max(Math.max(font.width(title) + 20, font.width(progress) + 20),
                        Math.max(font.width(line), 110)) + 14;
        float h = bar ? 52 : 42;

        float distance = (float) camera.distanceTo(new Vec3(x, y, z));
        // beyond PLATE_NEAR blocks the plate grows with distance, up to PLATE_GROWS_MOST times
        float scale = PLATE_SCALE * Mth.clamp(distance / PLATE_NEAR, 1f, PLATE_GROWS_MOST);

        pose.pushPose();
        pose.translate(x, y, z);
        pose.rotate(minecraft.gameRenderer.mainCamera().rotation());
        // The pose is turned to face the camera. y is flipped so plate coordinates grow downward
        // like screen coordinates.
        pose.scale(scale, -scale, scale);

        Matrix4f matrix = pose.last().pose();
        // Packed full-bright light, so world lighting does not darken the plate.
        int light = LightTexture.FULL_BRIGHT;
        // The window sits above the anchor, leaving 3 units below it for the tail.
        float left = -w / 2, top = -h - 3;

        nineSlice(buffers, matrix, sprite(variant, "window"), WINDOW_SIZE, WINDOW_EDGE, 5, left, top, w, h, 0, light);
        // small tail under the window, pointing down at the crate
        for (int i = 0; i < 3; i++) fill(buffers, matrix, -3 + i, top + h - 1 + i, 3 - i, top + h + i, 0, TAIL, light);
        layerDone(buffers);
        // The face is drawn at PLATE_LAYER depth so it sits in front of the window at 0.
        face(buffers, matrix, variant, left + 7, top + 7, 16, PLATE_LAYER, light);
        layerDone(buffers);

        // The title starts after the 7 margin, the 16 face and a 4 gap, so it is fitted to w - 34.
        // It drops to y 12 when there is no progress line.
        text(font, buffers, matrix, fit(font, title, w - 34), left + 27, top + (progress.isEmpty() ? 12 : 8), INK_TITLE, 0.7f, light);
        if (!progress.isEmpty()) text(font, buffers, matrix, progress, left + 27, top + 17, FAINT, 0.7f, light);

        // The status line starts below the face: 7 margin + 16 face + 3 gap = 26.
        float lineY = top + 7 + 16 + 3;
        if (bar) {
            float barW = w - 14;
            nineSlice(buffers, matrix, sprite(variant, "inset"), INSET_SIZE, INSET_EDGE, 3, left + 7, lineY, barW, 7, PLATE_LAYER, light);
            layerDone(buffers);
            if (done > 0) {
                // bar guarantees total > 0. The fill is clamped at full when done exceeds total,
                // and stays 2 units inside the inset on each side.
                float filled = (barW - 4) * Math.min(1f, (float) done / total);
                fill(buffers, matrix, left + 9, lineY + 2, left + 9 + filled, lineY + 5, 0.7f, BAR, light);
                // The top row of the fill is redrawn lighter, slightly in front.
                fill(buffers, matrix, left + 9, lineY + 2, left + 9 + filled, lineY + 3, 1.05f, BAR_LIT, light);
                layerDone(buffers);
            }
            lineY += 10;
        }
        text(font, buffers, matrix, fit(font, line, w - 14), left + 7, lineY, colour, 0.7f, light);
        layerDone(buffers);

        pose.popPose();
    }

    /** Flushes the batch between plate layers when drawing see-through. */
    private static void layerDone(SubmitBuffers buffers) {
        // In see-through mode each plate layer is flushed before the next is submitted, so later
        // layers (face, text, bar) come out over earlier ones in submission order. In the normal
        // pass nothing is flushed here.
        if (seeThrough) buffers.endBatch();
    }

    /** The skin's window sprite drawn as a nine-slice card. */
    public static void paper(SubmitBuffers buffers, Matrix4f matrix, String skin, float x, float y, float w, float h, float z, int light) {
        paper(buffers, matrix, skin, "window", x, y, w, h, z, light);
    }

    /** Any of the skin's gui sprites drawn as a nine-slice card. */
    public static void paper(SubmitBuffers buffers, Matrix4f matrix, String skin, String name, float x, float y, float w, float h, float z, int light) {
        nineSlice(buffers, matrix, sprite(skin, name), WINDOW_SIZE, WINDOW_EDGE, 4, x, y, w, h, z, light);
    }

    /**
     * A card with three coloured bands inset from its border: a pale one, then two in the skin's tag accent.
     */
    public static void tagPaper(SubmitBuffers buffers, Matrix4f matrix, String skin, float x, float y, float w, float h, float z, int light) {
        paper(buffers, matrix, skin, x, y, w, h, z, light);

        // Bands sit 0.8, 1.6 and 2.4 in, each 0.8 thick. For the first band, a cut of 1.6 leaves a
        // 0.8 gap at each corner.
        float t = 0.8f;
        int accent = AllayGui.tagAccent(skin);
        int pale = AllayGui.mix(accent, 0xFFFFFFFF, 0.35f);
        // Lifts the bands slightly in front of the card.
        float lz = z + 0.05f;
        band(buffers, matrix, x, y, w, h, t, 2 * t, lz, pale, light);
        band(buffers, matrix, x, y, w, h, 2 * t, 2 * t, lz, accent, light);
        band(buffers, matrix, x, y, w, h, 3 * t, 2 * t, lz, accent, light);
    }

    /** One rectangular ring of four thin strips, {@code in} from the edge, cut back by {@code from} at the corners. */
    private static void band(SubmitBuffers buffers, Matrix4f matrix, float x, float y, float w, float h,
                             float in, float from, float z, int argb, int light) {
        float t = 0.8f;
        // Strips stop max(in, from) short of each edge. This is what opens the corners.
        float x0 = x + Math.max(in, from), x1 = x + w - Math.max(in, from);
        float y0 = y + Math.max(in, from), y1 = y + h - Math.max(in, from);
        fill(buffers, matrix, x0, y + in, x1, y + in + t, z, argb, light);
        fill(buffers, matrix, x0, y + h - in - t, x1, y + h - in, z, argb, light);
        fill(buffers, matrix, x + in, y0, x + in + t, y1, z, argb, light);
        fill(buffers, matrix, x + w - in - t, y0, x + w - in, y1, z, argb, light);
    }

    /** Draws a sprite as a nine-slice: fixed corners, edges and centre stretched to fit. */
    private static void nineSlice(SubmitBuffers buffers, Matrix4f matrix, TextureAtlasSprite sprite,
            int texels, int edgeTexels, float edge, float x, float y, float w, float h, float z, int light) {
        nineSliceUnits(buffers, matrix, sprite, texels, edgeTexels, edge, x, y, w, h, z, light);
    }

    private static void nineSliceUnits(SubmitBuffers buffers, Matrix4f matrix, TextureAtlasSprite sprite,
            int texels, int edgeTexels, float edge, float x, float y, float w, float h, float z, int light) {
        VertexConsumer consumer = buffers.getBuffer(seeThrough
                ? RenderTypes.textSeeThrough(sprite.atlasLocation()) : RenderTypes.text(sprite.atlasLocation()));
        // edge is the on-screen corner size. edgeUv is the same edge in texture space: a 5/32
        // window edge gives 0.15625.
        float[] xs = {x, x + edge, x + w - edge, x + w};
        float[] ys = {y, y + edge, y + h - edge, y + h};
        float edgeUv = (float) edgeTexels / texels;
        // The same fractions serve for v, so the sprite is sliced as a square.
        float[] us = {0, edgeUv, 1 - edgeUv, 1};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // When w or h is under twice the edge, the middle column or row has no size and is
                // skipped.
                if (xs[i + 1] <= xs[i] || ys[j + 1] <= ys[j]) continue;
                quad(consumer, matrix, xs[i], ys[j], xs[i + 1], ys[j + 1], z,
                        sprite.getU(us[i]), sprite.getV(us[j]), sprite.getU(us[i + 1]), sprite.getV(us[j + 1]), light);
            }
        }
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix,
            float x0, float y0, float x1, float y1, float z, float u0, float v0, float u1, float v1, int light) {
        // White vertex colour leaves the sprite's colours unchanged.
        consumer.addVertex(matrix, x0, y1, z).setColor(0xFFFFFFFF).setUv(u0, v1).setLight(light);
        consumer.addVertex(matrix, x1, y1, z).setColor(0xFFFFFFFF).setUv(u1, v1).setLight(light);
        consumer.addVertex(matrix, x1, y0, z).setColor(0xFFFFFFFF).setUv(u1, v0).setLight(light);
        consumer.addVertex(matrix, x0, y0, z).setColor(0xFFFFFFFF).setUv(u0, v0).setLight(light);
    }

    private static void fill(SubmitBuffers buffers, Matrix4f matrix,
            float x0, float y0, float x1, float y1, float z, int argb, int light) {
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.debugQuads());
        consumer.addVertex(matrix, x0, y1, z).setColor(argb).setLight(light);
        consumer.addVertex(matrix, x1, y1, z).setColor(argb).setLight(light);
        consumer.addVertex(matrix, x1, y0, z).setColor(argb).setLight(light);
        consumer.addVertex(matrix, x0, y0, z).setColor(argb).setLight(light);
    }

    /** Plate text and accent colours. */
    private static final int INK_TITLE = 0xFF3D2A1A, INK = 0xFF56412D, FAINT = 0xFF8A745A;
    private static final int GREEN = 0xFF2E6B1F, WARN = 0xFFA0400A, BLUE = 0xFF2F5F9E;
    /** Rule, progress bar and tail colours. */
    private static final int RULE = 0xFFD6BE92, BAR = 0xFF6AA84A, BAR_LIT = 0xFF9AD070, TAIL = 0xFFC9A978;
    /** Sizes and slice edges of the window and inset sprites, in texels. */
    private static final int WINDOW_SIZE = 32, WINDOW_EDGE = 5, INSET_SIZE = 16, INSET_EDGE = 3;
    /** Plate scale, how it grows with distance, and the depth offset of its inner layer. */
    private static final float PLATE_SCALE = 0.025f, PLATE_NEAR = 12, PLATE_GROWS_MOST = 5, PLATE_LAYER = 0.35f;

    private static void text(Font font, SubmitBuffers buffers, Matrix4f matrix, String text, float x, float y, int colour, float z, int light) {
        if (text.isEmpty()) return;

        // A fresh stack carries the plate matrix moved to depth z, so the text lands in front of
        // the layers beneath it.
        PoseStack nudge = new PoseStack();
        nudge.last().pose().set(matrix).translate(0, 0, z);
        // flush pending geometry before submitting the text
        buffers.endBatch();
        // Colours with zero alpha are made opaque: 0x3D2A1A draws as 0xFF3D2A1A. Other alphas pass
        // through.
        buffers.tasks().submitText(nudge, x, y, FormattedCharSequence.forward(text, net.minecraft.network.chat.Style.EMPTY),
                false, seeThrough ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL,
                light, (colour & 0xFF000000) == 0 ? colour | 0xFF000000 : colour, 0, 0);
    }

    /** The allay's face from its variant's texture, falling back to the basic one. */
    private static void face(SubmitBuffers buffers, Matrix4f matrix, String variant, float x, float y, float size, float z, int light) {
        Identifier loc = Identifier.fromNamespaceAndPath("allayfolks", "textures/gui/allay_face/" + variant + ".png");
        // The resource is looked up on every draw. Variants without a face texture use the basic
        // one.
        if (Minecraft.getInstance().getResourceManager().getResource(loc).isEmpty())
            loc = Identifier.fromNamespaceAndPath("allayfolks", "textures/gui/allay_face/basic.png");
        VertexConsumer consumer = buffers.getBuffer(
                seeThrough ? RenderTypes.textSeeThrough(loc) : RenderTypes.text(loc));
        // Samples the square from 10 to 42 on each axis of a texture 52 units wide.
        quad(consumer, matrix, x, y, x + size, y + size, z, 10f / 52, 10f / 52, 42f / 52, 42f / 52, light);
    }

    // ---- Contract humanizing ------------------------------------------------------------------------

    static String variantOf(Minecraft minecraft, @Nullable UUID builder) {
        if (builder != null && minecraft.level != null) {
            // Scans every rendered entity. Builders that are not loaded fall back to "basic".
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof AbstractModAllay allay && builder.equals(allay.getUUID())) {
                    return allay.getVariantId();
                }
            }
        }
        return "basic";
    }

    static String variantOf(Minecraft minecraft, int allayId) {
        return minecraft.level != null && minecraft.level.getEntity(allayId) instanceof AbstractModAllay allay
                ? allay.getVariantId() : "basic";
    }

    // ---- Need rows ----------------------------------------------------------------------------------

    /**
     * One row of the needs list: the item, how many are left, how many the builder has, how many the
     * player carries, whether it is a tool, and its kind.
     */
    public record Line(ItemStack stack, int left, int have, int yours, boolean tool, int kind,
                       @Nullable net.minecraft.world.item.Item insteadOf) {
        public static final int SHORT = 0, YOU_COVER = 1, READY = 2, SKIPPED = 3;

        public Line(ItemStack stack, int left, int have, int yours, boolean tool, int kind) {
            this(stack, left, have, yours, tool, kind, null);
        }

        /** The item planned for this row: {@code insteadOf} if set, else the stack's item. */
        public net.minecraft.world.item.Item planned() { return insteadOf != null ? insteadOf : stack.getItem(); }

        /** How many more to bring here. */
        public int toGet() { return Math.max(0, left - have - yours); }
    }

    public static List<Line> lines(com.renronix.allayfolks.build.BuilderPayloads.WatchedPayload info) {
        List<Line> lines = new ArrayList<>();
        for (var row : info.rows()) lines.add(line(row.item(), row.left(), row.have(), row.tool()));
        return sorted(lines);
    }

    /** The same rows, built from need rows. */
    public static List<Line> linesOfNeeds(List<com.renronix.allayfolks.build.BuilderPayloads.NeedRow> rows) {
        List<Line> lines = new ArrayList<>();
        for (var row : rows) lines.add(line(row.item(), row.need(), row.have(), row.tool()));
        return sorted(lines);
    }

    private static Line line(Identifier id, int left, int have, boolean tool) {
        Minecraft minecraft = Minecraft.getInstance();
        // Creative players count as carrying nothing, so rows go by the builder's stock alone.
        boolean creative = minecraft.player != null && minecraft.player.hasInfiniteMaterials();
        net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.getValue(id);
        int yours = creative ? 0 : carrying(item);
        // With left 10 and have 4, carrying 6 gives YOU_COVER, while have 10 alone gives READY.
        // SKIPPED is never assigned here.
        int kind = have >= left ? Line.READY : have + yours >= left ? Line.YOU_COVER : Line.SHORT;
        return new Line(new ItemStack(item), left, have, yours, tool, kind);
    }

    /** Short first, then covered, then ready; within a kind most left first, then by name. */
    private static List<Line> sorted(List<Line> lines) {
        // Kinds sort in constant order. Within a kind, a row with 8 still missing comes before one
        // with 3.
        lines.sort(java.util.Comparator.comparingInt(Line::kind)
                .thenComparing(java.util.Comparator.comparingInt((Line l) -> l.left() - l.have()).reversed())
                .thenComparing(l -> l.stack().getHoverName().getString()));
        return lines;
    }

    /** How many of the item the player carries in the main inventory and the offhand. */
    private static int carrying(net.minecraft.world.item.Item item) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;

        int count = 0;
        // Covers the main inventory without armour. Slot 40 adds the offhand.
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            count += stack.is(item) ? stack.getCount() : 0;
        }
        ItemStack offhand = player.getInventory().getItem(40);
        count += offhand.is(item) ? offhand.getCount() : 0;
        return count;
    }

    // ---- Plate formatting ---------------------------------------------------------------------------

    /** Short counts: whole below a thousand, one decimal until ten thousand, whole thousands below a
     * million, then millions with one decimal. */
    public static String count(int value) {
        if (value < 1_000) return Integer.toString(value);

        // Values are floored, not rounded: 1,999 shows 1.9k. Negative values print whole.
        if (value < 10_000) return String.format(Locale.ROOT, "%.1fk", Math.floor(value / 100.0) / 10);

        // Integer division: 10,500 shows 10k.
        if (value < 1_000_000) return value / 1_000 + "k";

        // 1,250,000 shows 1.2M.
        return String.format(Locale.ROOT, "%.1fM", Math.floor(value / 100_000.0) / 10);
    }

    private static String fit(Font font, String text, float width) {
        if (font.width(text) <= width) return text;
        // Leaves room for the ellipsis. A very narrow width can leave only "...".
        return font.plainSubstrByWidth(text, Math.max(0, (int) width - font.width("..."))) + "...";
    }

    /** A skin's sprite from the GUI atlas. */
    private static TextureAtlasSprite sprite(String variant, String name) {
        // Throws if the GUI atlas is not loaded.
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(net.minecraft.data.AtlasIds.GUI)
                .getSprite(AllayGui.sprite(variant, name));
    }
}
