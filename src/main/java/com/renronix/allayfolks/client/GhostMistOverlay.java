package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.entity.GhostForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Mist drawn over the camera overlays while the player is ghosting.
 *
 * It fades in and out, breathes, and grows as the ghost form's skill gauge runs low.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class GhostMistOverlay {
    private GhostMistOverlay() {}

    private static final int STAGES = 8;
    private static final Identifier[] FRAMES = new Identifier[STAGES];
    static {
        for (int i = 0; i < STAGES; i++) {
            // Frame files are numbered from 1 and stored from index 0.
            FRAMES[i] = Identifier.fromNamespaceAndPath("allayfolks",
                    "textures/misc/ghost_mist_" + (i + 1) + ".png");
        }
    }

    private static final float IN_TICKS = 30f;
    private static final float OUT_TICKS = 20f;

    /// How much the breathing shrinks the mist at its deepest.
    private static final float BREATH = 0.12f;
    /// Breathing phase advance per tick at the smallest size.
    private static final float BREATH_SPEED = 0.07f;

    /// The smallest the mist will be.
    private static final float LOW = 0.45f;

    /** Gauge below which the mist grows; it is largest at zero. */
    private static final float GROWS_FROM = 0.3f;

    /** Fade in/out, from 0 to 1. */
    private static float progress, progressBefore;

    /** Size of the mist, from LOW to 1. */
    private static float size = LOW, sizeBefore = LOW;

    /** Phase of the breathing. */
    private static float breathPhase, breathPhaseBefore;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player this is false, so the mist fades out.
        boolean ghost = mc.player != null && GhostForm.isGhosting(mc.player);

        // The values before the tick are kept so rendering can interpolate between ticks.
        progressBefore = progress;
        // Full fade-in takes 30 ticks, full fade-out 20.
        progress = Mth.clamp(progress + (ghost ? 1f / IN_TICKS : -1f / OUT_TICKS), 0f, 1f);

        float target = LOW;
        if (ghost) {
            // The first nearby allay using ghost form for this player sets the size from its gauge.
            for (AbstractModAllay allay : mc.player.level().getEntitiesOfClass(
                    AbstractModAllay.class, mc.player.getBoundingBox().inflate(48),
                    a -> a.getPowerPlayer() == mc.player && a.getSkill() == AllaySkill.GHOST_FORM)) {
                float gauge = allay.getSkillGauge();
                // A gauge of 0.3 or more leaves the size at LOW; 0.15 gives life 0.5 and a target
                // of 0.725.
                float life = Mth.clamp(1f - gauge / GROWS_FROM, 0f, 1f);
                target = LOW + (1f - LOW) * life;
                break;
            }
        }
        sizeBefore = size;
        // Moves a tenth of the remaining gap each tick, an ease toward the target.
        size += (target - size) * 0.1f;

        breathPhaseBefore = breathPhase;
        // Breathes faster as the mist grows.
        breathPhase += BREATH_SPEED * (1f + 1.5f * (size - LOW) / (1f - LOW));
    }

    @SubscribeEvent
    static void onLayer(RenderGuiLayerEvent.Post event) {
        // Drawn only after the camera overlays layer.
        if (!event.getName().equals(VanillaGuiLayers.CAMERA_OVERLAYS)) return;
        Minecraft mc = Minecraft.getInstance();
        // Hidden HUD hides the mist too.
        if (mc.player == null || mc.gui.hud.isHidden()) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float t = Mth.lerp(pt, progressBefore, progress);
        // Nothing is drawn once fully faded out.
        if (t <= 0f) return;
        // smoothstep of the fade
        float coverage = t * t * (3f - 2f * t);
        // interpolated between ticks, so it grows smoothly
        float scale = Mth.lerp(pt, sizeBefore, size);
        // the breath shrinks the mist by a part of its strength
        float breath = 1f - BREATH * coverage * (0.5f + 0.5f * Mth.sin(Mth.lerp(pt, breathPhaseBefore, breathPhase)));
        float fill = coverage * scale * breath;

        // Fill picks among the frames: all frames below are drawn whole, the next one blended in
        // by the remaining fraction.
        float frame = fill * STAGES;
        // e.g. fill 0.4 gives frame 3.2: frame 3 drawn at full alpha, frame 4 at 0.2.
        int lo = Mth.floor(frame);
        float retain = frame - lo;

        GuiGraphicsExtractor g = event.getGuiGraphics();
        int sw = g.guiWidth(), sh = g.guiHeight();

        if (lo >= 1) draw(g, lo, 1f, sw, sh);
        // The lo < STAGES check keeps lo + 1 within the 8 frames; leftovers of 0.01 or less are
        // skipped.
        if (lo < STAGES && retain > 0.01f) draw(g, lo + 1, retain, sw, sh);
    }

    private static void draw(GuiGraphicsExtractor g, int stage, float alpha, int sw, int sh) {
        // Stages are numbered from 1; the frame is stretched to the whole GUI.
        g.blit(RenderPipelines.GUI_TEXTURED, FRAMES[stage - 1],
                0, 0, 0f, 0f, sw, sh, sw, sh,
                ARGB.colorFromFloat(Mth.clamp(alpha, 0f, 1f), 1f, 1f, 1f));
    }
}
