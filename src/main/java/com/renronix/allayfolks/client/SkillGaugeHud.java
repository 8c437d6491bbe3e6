package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.event.SkillToggle;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The skill gauge above the hotbar for a nearby owned allay with a skill. Fades in while shift is held on a double-tap
 * skill or while the allay shows its gauge, and fades out over {@link #FADE_TICKS} ticks.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class SkillGaugeHud {
    private SkillGaugeHud() {}

    private static final int ICON = 18;
    private static final int WIDTH = 81;
    private static final int HEIGHT = 7;
    private static final int GAP = 3;
    /** Ticks to fade: 0 = invisible, 6 = full. */
    private static final int FADE_TICKS = 6;

    /**
     * Plain RGB; solid ORs the alpha into the top byte.
     */
    private static final int OUTLINE = 0x18121E;
    private static final int EMPTY_TOP = 0x2E2A36;
    private static final int EMPTY = 0x221E2A;
    /** Colour of the caption next to the gauge. */
    private static final int REST_TEXT = 0x96A0B2;

    /** The allay the gauge follows and how far the gauge has faded in (0-FADE_TICKS). */
    @Nullable
    private static AbstractModAllay allay;
    private static int shown;
    /** The gauge level eases toward the allay's real one; advanced once per tick, interpolated per render frame. */
    private static float level;
    private static float levelBefore;

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Player me = Minecraft.getInstance().player;
        // the first owned allay with a skill within 24 blocks
        AbstractModAllay focused = null;
        if (me != null) {
            // inflate gives a box reaching 24 blocks along each axis, not a sphere.
            for (AbstractModAllay near : me.level().getEntitiesOfClass(AbstractModAllay.class,
                    me.getBoundingBox().inflate(24.0), candidate -> candidate.getPowerPlayer() == me && candidate.getSkill() != null)) {
                focused = near;
                break;
            }
        }
        // With no allay nearby the last one is kept, so the gauge fades out still showing it.
        if (focused != null) {
            // switching allays snaps the level; on the same allay it eases (below)
            if (focused != allay) level = focused.getSkillGauge();
            allay = focused;
        }
        // Reads as (double-tap skill and shift held) or gauge shown; me is non-null whenever
        // focused is.
        boolean focusedHolds = focused != null && (focused.getSkill().trigger() == AllaySkill.Trigger.DOUBLE_TAP
                && me.isShiftKeyDown() || focused.isSkillGaugeShown());
        // One step per tick, so a full fade in or out takes 6 ticks.
        shown = Mth.clamp(shown + (focusedHolds ? 1 : -1), 0, FADE_TICKS);
        // ease the level toward the allay's, keeping the previous value for interpolation
        if (allay != null) {
            levelBefore = level;
            // Closes 35% of the remaining gap each tick: from 0 toward 1 it reads 0.35, then about
            // 0.58.
            level += (allay.getSkillGauge() - level) * 0.35F;
        }
    }

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.AIR_LEVEL,
                Identifier.fromNamespaceAndPath("allayfolks", "skill_gauge"), SkillGaugeHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        AbstractModAllay owner = allay;
        AllaySkill skill = owner == null ? null : owner.getSkill();
        if (skill == null || shown == 0 || mc.gui.hud.isHidden() || mc.player == null || mc.player.isSpectator()) return;

        float partial = delta.getGameTimeDeltaPartialTick(false);
        float ease = Mth.clamp((float) shown / FADE_TICKS, 0.0F, 1.0F);
        int alpha = Math.round(255.0F * ease);

        // Sits above the taller HUD stack, then raises both by 19 so later layers stack above it.
        int anchor = Math.max(mc.gui.hud.leftHeight, mc.gui.hud.rightHeight);
        int rowWidth = ICON + GAP + WIDTH;
        int x = (graphics.guiWidth() - rowWidth) / 2;
        // Slides up 4px as it fades in: halfway through the fade it sits 2px low.
        int y = graphics.guiHeight() - anchor - ICON + Math.round((1.0F - ease) * 4.0F);
        mc.gui.hud.leftHeight += 19;
        mc.gui.hud.rightHeight += 19;

        // a lockable skill switched off shows as resting
        boolean chosenOff = skill.lockable() && !SkillToggle.clientOn;
        boolean resting = owner.isSkillResting() || chosenOff;
        // the icon is greyed while the skill is switched off
        Identifier icon = Identifier.fromNamespaceAndPath("allayfolks",
                "textures/mob_effect/" + skill.id() + ".png");
        int tint = chosenOff ? 0x737373 : 0xFFFFFF;
        // Alpha in the top byte fades the icon with the gauge.
        graphics.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0.0F, 0.0F, ICON, ICON, ICON, ICON, alpha << 24 | tint);

        // interpolated across this frame
        float shownLevel = Mth.lerp(partial, levelBefore, level);
        // Centred on the icon: (18 - 7) / 2 = 5px down.
        drawGauge(graphics, skill, x + ICON + GAP, y + (ICON - HEIGHT) / 2, shownLevel, resting, alpha);

        // caption right of the gauge: the toggle key when switched off, else the rest timer
        if (chosenOff) {
            Component hint = Component.translatable("hud.allayfolks.skill_off", Component.keybind("key.allayfolks.skills"));
            // Alpha in the top byte fades the caption with the gauge.
            graphics.text(mc.font, hint, x + ICON + GAP + WIDTH + 4, y + (ICON - mc.font.lineHeight) / 2 + 1,
                    alpha << 24 | REST_TEXT, true);
        } else if (resting) {
            int left = owner.getSkillRestSeconds();
            // m:ss, e.g. 125 s shows 2:05; 0 or less shows resting with no timer.
            Component caption = left > 0
                    ? Component.translatable("hud.allayfolks.skill_exhausted",
                            String.format("%d:%02d", left / 60, left % 60))
                    : Component.translatable("hud.allayfolks.skill_resting");
            graphics.text(mc.font, caption, x + ICON + GAP + WIDTH + 4, y + (ICON - mc.font.lineHeight) / 2 + 1,
                    alpha << 24 | REST_TEXT, true);
        }
    }

    private static void drawGauge(GuiGraphicsExtractor graphics, AllaySkill skill,
                                  int x, int y, float level, boolean exhausted, int alpha) {
        // Width inside the 1px border: 79.
        int inner = WIDTH - 2;
        // hand-drawn outline + two-band base + three-band fill, all solid
        solid(graphics, x + 1, y, x + WIDTH - 1, y + 1, alpha, OUTLINE);
        solid(graphics, x + 1, y + HEIGHT - 1, x + WIDTH - 1, y + HEIGHT, alpha, OUTLINE);
        solid(graphics, x, y + 1, x + 1, y + HEIGHT - 1, alpha, OUTLINE);
        solid(graphics, x + WIDTH - 1, y + 1, x + WIDTH, y + HEIGHT - 1, alpha, OUTLINE);

        solid(graphics, x + 1, y + 1, x + WIDTH - 1, y + 2, alpha, EMPTY_TOP);
        solid(graphics, x + 1, y + 2, x + WIDTH - 1, y + HEIGHT - 1, alpha, EMPTY);

        // Whole pixels of fill: level 0.5 gives round(39.5) = 40.
        int fill = Math.round(inner * Mth.clamp(level, 0, 1));
        if (fill > 0) {
            // Light top row, middle rows 2-4, dark bottom row at HEIGHT 7.
            solid(graphics, x + 1, y + 1, x + 1 + fill, y + 2, alpha, tone(skill.light(), exhausted));
            solid(graphics, x + 1, y + 2, x + 1 + fill, y + HEIGHT - 2, alpha, tone(skill.middle(), exhausted));
            solid(graphics, x + 1, y + HEIGHT - 2, x + 1 + fill, y + HEIGHT - 1, alpha, tone(skill.dark(), exhausted));
        }

        // ten division lines over the interior
        for (int i = 1; i < 10; i++) {
            // Integer division spaces the lines: i = 1 lands 7px into the interior.
            int lx = x + 1 + i * inner / 10;
            // Drawn at a third of the gauge's alpha so they stay faint.
            solid(graphics, lx, y + 1, lx + 1, y + HEIGHT - 1, alpha / 3, 0x000000);
        }
    }

    /** Greys a colour out for the resting gauge: ~0.75 darkening with a slight blue tint. */
    private static int tone(int rgb, boolean exhausted) {
        if (!exhausted) return rgb;
        // Average channel scaled by 3/4: (200, 100, 0) gives 75, with blue 87.
        int lum = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3 * 3 / 4;
        return (lum << 16) | (lum << 8) | Math.min(255, lum + 12);
    }

    private static void solid(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int alpha, int rgb) {
        // alpha must be 0-255 and rgb must have no alpha bits, or the OR mixes them.
        graphics.fill(x0, y0, x1, y1, alpha << 24 | rgb);
    }
}
