package com.renronix.allayfolks.client;

import com.renronix.allayfolks.client.screen.AllayGui;
import com.renronix.allayfolks.dev.SceneTour;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.event.ActionBar;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Renders the active {@link ActionBar} notice as a toast above the hotbar, with a quick pop-in and
 * a fade-out at the end of its window.
 *
 * <p>When the notice is about an entity or a position that is on screen, that point is projected
 * through the world camera after the level renders (see {@link #onRenderLevel}) and the toast is
 * drawn right over it. Speech is drawn as a bubble in the speaking allay's skin.</p>
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayNoticeHud {

    private AllayNoticeHud() {
    }

    private static final int PAD_X = 10;
    private static final int PAD_Y = 8;
    private static final int MAX_WIDTH = 200; // wrap beyond this; lines are centered
    /**
     * Distance of the bar from the bottom of the screen, clearing the hotbar and the status rows above it.
     */
    private static final int HOTBAR_GAP = 64;
    /**
     * Sit a hair over the entity's head, in world units.
     */
    private static final double OVER_HEAD = 0.1;
    /**
     * Pop-in at the start of a notice: the toast scales up from 85% to full over this time.
     */
    private static final long POP_MS = 120;
    /**
     * Fade-out time at the end of a notice's window.
     */
    private static final long FADE_MS = 400;
    /**
     * Toast scale at close range and in the bar.
     */
    private static final float SIZE = 0.75f;
    /**
     * Toast scale at {@link #FAR} and beyond.
     */
    private static final float FAR_SIZE = 0.5f;
    /**
     * Full size at this range and below…
     */
    private static final double NEAR = 6;
    /**
     * …shrinking linearly to FAR_SIZE by this range.
     */
    private static final double FAR = 48;
    /**
     * Where the notice's anchor is on screen this frame, or null for the bar. Set after the level renders.
     */
    @Nullable
    private static float[] spot;
    /**
     * The scale that spot earns from its distance to the camera.
     */
    private static float size = SIZE;
    /**
     * The allay currently talking, whose skin we draw the bubble in — captured after the level
     * renders. Null for ordinary notices.
     */
    @Nullable
    private static AbstractModAllay speaker;
    private static final int SYSTEM_FILL = 0x2A1C10;
    private static final int SYSTEM_EDGE = 0xC9A052;
    private static final int SYSTEM_TEXT = 0xF2DFA8;
    private static final int BUBBLE_EDGE = 0x5A4632;
    private static final int TAIL = 4;

    @SubscribeEvent
    static void registerGuiLayers(final RegisterGuiLayersEvent event) {
        // Drawn below chat.
        event.registerBelow(VanillaGuiLayers.CHAT, Identifier.fromNamespaceAndPath("allayfolks", "allay_notice"), AllayNoticeHud::render);
    }

    /**
     * Find where the notice's anchor is on screen, for the frame we're about to draw.
     *
     * <p>Projects its position through the world camera (model-view then projection) into GUI space.
     * The previous frame's result is reset first, and nothing is published when the anchor is the
     * player, is behind the camera or is outside the screen.</p>
     */
    @SubscribeEvent
    static void onRenderLevel(final RenderLevelStageEvent.AfterLevel event) {
        if (ShadowPass.now()) {
            return; // a shadow pass's projection isn't the screen's
        }
        final CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        // Reset before any early return, so a notice that ended, left the screen or went behind
        // the camera never leaves last frame's anchor, size or speaker for the HUD pass.
        spot = null;
        size = SIZE;
        speaker = null;
        final var minecraft = Minecraft.getInstance();
        final var notice = ActionBar.clientNotice;
        if (notice == null || minecraft.level == null || Util.getMillis() >= ActionBar.clientUntil) {
            return;
        }
        final float partialTick = cam.cameraEntityPartialTicks;
        // A negative entity id means the notice is about no entity; it may still carry a fixed
        // spot.
        Entity about = notice.entity() >= 0 ? minecraft.level.getEntity(notice.entity()) : null;
        // Capture the speaker too — she's who we draw the bubble in.
        if (notice.speech() && about instanceof AbstractModAllay mod) {
            speaker = mod;
        }
        // A spirit that possesses another entity is anchored on that entity instead.
        if (about instanceof SpiritAllay spiritAllay && spiritAllay.possessedId() >= 0) {
            var seating = minecraft.level.getEntity(spiritAllay.possessedId());
            if (seating != null) {
                about = seating;
            }
        }
        Vec3 at = about != null
            ? about.getPosition(partialTick).add(0, about.getBbHeight() + OVER_HEAD, 0)
            : notice.spot().orElse(null);
        // A notice about the local player stays in the bar rather than floating over her own head.
        if (at == null || about == minecraft.player) {
            return; // stays in the HUD bar
        }
        // Shrink with distance, from SIZE at NEAR to FAR_SIZE at FAR.
        size = Mth.lerp((float) Mth.clamp((at.distanceTo(cam.pos) - NEAR) / (FAR - NEAR), 0.0, 1.0), SIZE, FAR_SIZE);
        // At 27 blocks the size above is lerp((27 - 6) / 42 = 0.5) = 0.625. The point is taken
        // relative to the camera with w = 1, so both matrices treat it as a position.
        final Vector4f clip = new Vector4f((float) (at.x - cam.pos.x), (float) (at.y - cam.pos.y), (float) (at.z - cam.pos.z), 1f);
        // Model-view must come before projection; reversing them gives a wrong clip position.
        new Matrix4f(event.getModelViewMatrix()).transform(clip);
        new Matrix4f(cam.projectionMatrix).transform(clip);
        final int width = minecraft.getWindow().getGuiScaledWidth(), height = minecraft.getWindow().getGuiScaledHeight();
        // With w at or below zero the divide below would mirror the point onto the screen, so it
        // is dropped and the bar keeps the plain SIZE.
        if (clip.w <= 0) {
            size = SIZE;
            return; // behind the camera
        }
        // NDC is Y-up with the origin at the screen middle; GUI space is Y-down from the top-left.
        final float x = (clip.x / clip.w + 1) / 2 * width;
        final float y = (1 - clip.y / clip.w) / 2 * height;
        // Both edges count as on screen; anything past them falls back to the bar.
        if (x < 0 || x > width || y < 0 || y > height) {
            size = SIZE;
            return; // not in frame; the notice stays in the bar
        }
        // Published only after every check has passed, so render sees either a full spot or null.
        spot = new float[]{x, y};
    }

    private static void render(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        // Nothing is drawn while a scene tour runs.
        if (SceneTour.running) {
            return;
        }
        final var notice = ActionBar.clientNotice;
        final long now = Util.getMillis();
        if (notice == null || now >= ActionBar.clientUntil) {
            return;
        }

        final var minecraft = Minecraft.getInstance();
        final Font font = minecraft.font;
        final int screenW = graphics.guiWidth(), screenH = graphics.guiHeight();

        // The captured speaker is used only for speech notices, and may be null if the level pass
        // found none.
        final AbstractModAllay talking = notice.speech() ? speaker : null;
        // Read the static once so the whole frame uses one anchor, even if the level pass changes
        // it.
        final float[] spotted = spot;
        // Speech shown in the bar rather than over the speaker is prefixed with her name.
        Component text = talking != null && spotted == null
            ? Component.translatable("speech.allayfolks.said", talking.getDisplayName(), notice.message())
            : notice.message();

        final List<FormattedCharSequence> lines = font.split(text, MAX_WIDTH);
        int lineW = 0;
        for (final var line : lines) {
            lineW = Math.max(lineW, font.width(line));
        }
        final int w = lineW + PAD_X * 2;
        // Ten pixels per line, minus the last line's trailing gap: two lines give 19 + 16 = 35.
        final int h = lines.size() * 10 - 1 + PAD_Y * 2;
        final boolean bubble = notice.speech();

        // Fade out over the tail of the window, pop in over the head.
        final float alpha = Mth.clamp((ActionBar.clientUntil - now) / (float) FADE_MS, 0f, 1f);
        // Pop runs 0 to 1 over the first 120 ms after the notice was shown.
        final float pop = Mth.clamp((now - ActionBar.clientShownAt) / (float) POP_MS, 0f, 1f);
        final float fade = alpha * pop;
        // Below about 2% the toast is skipped entirely.
        if (fade <= 0.02f) {
            return;
        }
        // At pop 0 the toast is drawn at 85% of its scale.
        final float scale = (spotted != null ? size : SIZE) * (0.85f + 0.15f * pop); // distance-scaled over the anchor, SIZE in the bar

        final float sw = w * scale, sh = h * scale; // drawn (scaled) footprint, for clamping

        int room = 2; // screen inset, so the toast never touches the edge
        float cx, cy;
        if (spotted == null) {
            cx = screenW / 2f;
            cy = screenH - HOTBAR_GAP - sh / 2f;
        } else {
            cx = spotted[0];
            cy = spotted[1] - (bubble ? TAIL * scale : 0) - sh / 2f; // leave room for the bubble's tail
        }
        // The max keeps the clamp range valid when the toast is wider than the screen; it is then
        // pinned to the left inset.
        cx = Mth.clamp(cx, sw / 2 + room, Math.max(sw / 2 + room, screenW - sw / 2 - room));
        cy = Mth.clamp(cy, sh / 2 + room, Math.max(sh / 2 + room, screenH - sh / 2 - room));
        // Text alpha is kept at 4 or more, however far the fade has gone.
        int a8 = Math.max(4, Math.round(fade * 255));
        final int textCol;

        // Snap the scaled top-left to whole physical pixels so the nine-slice seams stay sharp.
        graphics.pose().pushMatrix();
        final double guiScale = minecraft.getWindow().getGuiScale();
        // At GUI scale 3, a left of 10.5 becomes 31.5 pixels, rounds to 32, and is drawn at
        // 10.667.
        float left = (float) (Math.round((cx - sw / 2f) * guiScale) / guiScale);
        float top = (float) (Math.round((cy - sh / 2f) * guiScale) / guiScale);
        // Ghostly speech (ghost notices, or a spirit not in her living skin) bobs on a slow sine
        // and its window and text pulse faintly.
        boolean ghost = bubble && (notice.ghost() || (talking instanceof SpiritAllay && !"spirit_alive".equals(talking.getSkinId())));
        // Seconds, wrapped every 100 s so the float keeps enough precision for the sine.
        float breathe = (now % 100000L) / 1000f;
        if (ghost) {
            // Bobs up to 1.5 GUI pixels each way, snapped like the top-left.
            top += (float) (Math.round(Mth.sin(breathe * 2.2f) * 1.5f * guiScale) / guiScale);
        }
        graphics.pose().translate(left, top);
        graphics.pose().scale(scale, scale);
        if (ghost) {
            float glow = fade * (0.62f + 0.12f * Mth.sin(breathe * 3f));
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(AllayGui.skinOf(talking != null ? talking.getVariantId() : "spirit"), "window"), 0, 0, w, h,
                ARGB.colorFromFloat(Mth.clamp(glow, 0f, 1f), 0.86f, 0.82f, 1f));
            if (spotted != null) { // drifting puffs under the bubble, pointing at the anchor
                // Anchor x taken into unscaled toast space, kept at least 6 pixels inside either
                // edge.
                int tip = Mth.clamp(Math.round(((spotted[0] - cx) / scale) + w / 2.0f), 6, w - 6);
                int tail = Math.round(glow * 255);
                for (int i = 0; i < 3; i++) { // three puffs, shrinking and fading as they go down
                    // Local size shadows the field; puffs are 2, 2 and 1 pixels.
                    int size = 2 - i / 2;
                    int px = tip + Math.round(Mth.sin(breathe * 2.6f + i * 1.3f) * 1.5f) - (i == 1 ? 2 : 0);
                    int py = h + 1 + i * 3;
                    // Puffs fade to 100%, 75% and 50% of the tail alpha.
                    int a = Math.round(tail * (1f - i * 0.25f));
                    graphics.fill(px - size, py, px + size, py + size + 1, (a << 24) | 0xDCCCFF);
                }
            }
            textCol = 0x3E2E66;
            a8 = Math.max(4, Math.round(a8 * (0.85f + 0.15f * Mth.sin(breathe * 3f)))); // the text pulses with the glow
        } else if (bubble) { // speech is drawn in the speaker's window skin
            final String skin = AllayGui.skinOf(talking != null ? talking.getVariantId() : "basic");
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, AllayGui.sprite(skin, "window"), 0, 0, w, h, fade);
            if (spotted != null) { // a tail toward her, so you know who's speaking
                int tip = Mth.clamp(Math.round(((spotted[0] - cx) / scale) + w / 2.0f), 6, w - 6);
                for (int i = 0; i < TAIL; i++) {
                    // Rows narrow from 7 to 1 pixels wide, in the BUBBLE_EDGE colour.
                    graphics.fill(tip - (3 - i), h - 1 + i, tip + (4 - i), h + i, (a8 << 24) | BUBBLE_EDGE);
                }
            }
            textCol = AllayGui.TEXT; // dark ink on the glass
        } else {
            // The panel sits slightly more transparent than its edge and text.
            graphics.fill(0, 0, w, h, (Math.round(a8 * 0.88f) << 24) | SYSTEM_FILL);
            graphics.outline(0, 0, w, h, (a8 << 24) | SYSTEM_EDGE);
            textCol = SYSTEM_TEXT;
        }
        for (int i = 0; i < lines.size(); i++) {
            final var line = lines.get(i);
            // Only system notices get a drop shadow.
            graphics.text(font, line, (w - font.width(line)) / 2, PAD_Y + i * 10, (a8 << 24) | textCol, !bubble);
        }
        graphics.pose().popMatrix();
    }
}
