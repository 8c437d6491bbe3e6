package com.renronix.allayfolks.client;

import com.renronix.allayfolks.client.renderer.GhostTerrain;
import com.renronix.allayfolks.entity.GhostForm;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Ghost-form view: while the player is in ghost form the world fades into a dark void
 * fog, and once the view is mostly dark the nearby terrain is redrawn by
 * {@link GhostTerrain}. Purely camera-side (client fog, fog colour and extra geometry).
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class GhostWorldView {
    /** Ticks for the fade in/out. */
    private static final float FADE_TICKS = 16.0F;
    /** Fog far distance at the darkest point of the fade. */
    private static final float DARKEST = 1.5F;
    /** Farthest fog distance once the ghost view is fully in. */
    private static final float GHOST_FAR = 10.0F;
    /** Void colour the sky/fog blends to (deep blue-black). */
    private static final float FOG_R = 0.03F, FOG_G = 0.04F, FOG_B = 0.08F;

    /** 0 = normal view … 1 = full ghost view. */
    private static float strength = 0.0F;
    /**
     * Strength at the previous tick, so each frame can interpolate between it and strength with
     * the partial tick.
     */
    private static float strengthBefore = 0.0F;
    /** Effective visibility this frame (0 when there's no level). */
    private static float shown = 0.0F;

    private GhostWorldView() {}

    /** Whether this client player is in ghost form. */
    public static boolean ghosting() {
        // Null while no world is loaded, which counts as not ghosting.
        Player player = Minecraft.getInstance().player;
        return player != null && GhostForm.isGhosting(player);
    }

    /** True once the ghost view is mostly in (the world is hidden and the ghost terrain drawn). */
    public static boolean hidesWorld() {
        return shown >= 0.5F;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        strengthBefore = strength;
        // 1/16 per tick, so a full fade in or out takes 16 ticks, or 0.8 s at 20 ticks per second.
        float step = (ghosting() ? 1.0F : -1.0F) / FADE_TICKS;
        strength = Mth.clamp(strength + step, 0.0F, 1.0F);
        // Clear only after a whole tick at zero, so no frame can still interpolate to a visible
        // strength.
        if (strength <= 0.0F && strengthBefore <= 0.0F) {
            GhostTerrain.clear();
        }
    }

    /** A ghost can't use the interaction keys. */
    @SubscribeEvent
    public static void onInteractKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (ghosting()) {
            // Also suppress the swing so no hand animation plays.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    /**
     * While the ghost view is up: refresh the ghost terrain around the camera, and draw it
     * once the world is hidden.
     */
    @SubscribeEvent
    public static void onSubmit(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float s = Mth.lerp(partialTick, strengthBefore, strength);
        // Values below 0.001, or having no level, count as fully off, so the fog and colour
        // handlers skip.
        shown = (s <= 0.001F || mc.level == null) ? 0.0F : s;
        if (shown <= 0.0F) {
            return;
        }
        CameraRenderState state = event.getLevelRenderState().cameraRenderState;
        GhostTerrain.update(mc, state.pos);
        if (hidesWorld() && mc.level != null) {
            // Seconds into the current 24000-tick day. For example, game time 24010 with partial
            // tick 0.5 gives 10.5 / 20 = 0.525.
            float gameTimeFrac = (mc.level.getGameTime() % 24000L + partialTick) / 20.0F;
            // The terrain fades in over the second half, so shown 0.75 gives 0.5.
            GhostTerrain.draw(new SubmitBuffers(event.getSubmitNodeCollector()), event.getPoseStack(),
                    state.pos, state.cullFrustum, (shown - 0.5F) * 2.0F, gameTimeFrac);
        }
    }

    /**
     * Pull the fog in from vanilla to a near-black void during the first half of the fade,
     * then open it back out to a short distance during the second half.
     */
    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (shown <= 0.0F) {
            return;
        }
        float far, near;
        if (shown < 0.5F) {
            // normal visibility collapses to a tiny void around the camera
            float t = ease(shown * 2.0F);
            // Shown 0.25 gives t = ease(0.5) = 0.5, putting far halfway between vanilla and 1.5.
            far = Mth.lerp(t, event.getFarPlaneDistance(), DARKEST);
            // A negative start puts fog at the camera itself. With far 1.5, the camera sits 2 /
            // 3.5 ≈ 57% into the fog.
            near = Mth.lerp(t, event.getNearPlaneDistance(), -2.0F);
        } else {
            // then opens back out to at most GHOST_FAR blocks
            float t = ease((shown - 0.5F) * 2.0F);
            // Capped by the vanilla far distance, so the ghost view never sees farther than
            // normal.
            far = Mth.lerp(t, DARKEST, Math.min(GHOST_FAR, event.getFarPlaneDistance()));
            near = Mth.lerp(t, -2.0F, 0.0F);
        }
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(near);
        FogData data = event.getFogData();
        // The render, sky and cloud fog all end at the same distance, so nothing shows past the
        // void.
        data.renderDistanceStart = near;
        data.renderDistanceEnd = far;
        data.skyEnd = far;
        data.cloudEnd = far;
    }

    /** Blend the fog/sky colour to the void colour. */
    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        if (shown <= 0.0F) {
            return;
        }
        // The colour reaches the void colour at shown 0.5 and stays there while the distance opens
        // back out.
        float t = ease(Math.min(1.0F, shown * 2.0F));
        event.setRed(Mth.lerp(t, event.getRed(), FOG_R));
        event.setGreen(Mth.lerp(t, event.getGreen(), FOG_G));
        event.setBlue(Mth.lerp(t, event.getBlue(), FOG_B));
    }

    /** No FOV change while in ghost form. */
    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        if (GhostForm.isGhosting(event.getPlayer())) {
            event.setNewFovModifier(1.0F);
        }
    }

    /** 0..1 darkness of the current view. */
    public static float darkness() {
        // Same curve as the fog colour, so it matches what is on screen.
        return shown <= 0.0F ? 0.0F : ease(Math.min(1.0F, shown * 2.0F));
    }

    private static float ease(float t) {
        // Smoothstep with zero slope at 0 and 1; ease(0.25) = 0.15625. Input is not clamped, so
        // callers keep t in 0..1.
        return t * t * (3.0F - 2.0F * t);
    }
}
