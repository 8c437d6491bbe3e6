package com.renronix.allayfolks.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.entity.variant.AxolotlAllay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * The air bubble an Axolotl Allay gives its player. The Allay first streams bubble particles to the
 * player's eyes; then a translucent pixel cube grows around the head.
 * <ul>
 *   <li><b>Third person</b> — the cube is drawn as a layer on the player's head.</li>
 *   <li><b>First person</b> — pixel frames are drawn along the screen edges.</li>
 *   <li><b>Release</b> — when the Allay lets go, the bubble pops.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AirBubbleRenderer {

    /** Half the number of cells along a cube face. */
    private static final int CELLS = 6;
    /**
     * One pixel side, a sixteenth of a block, so RADIUS is 6/16 = 0.375 blocks.
     */
    private static final float CELL = 1f / 16f;

    /** The cube's half size at full growth, blocks (the cube is 0.75 blocks across). */
    private static final float RADIUS = CELL * CELLS;

    /** Growth per tick: full size after five ticks. */
    private static final float GROW_PER_TICK = 0.2f;

    /** The lens tint. */
    private static final int TINT = 0xAADFFF;

    /** The length of the Allay's bubble stream, ticks. */
    private static final int STREAM_TICKS = 8;

    /** Pulse decay per tick. */
    private static final float PULSE_FADE_PER_TICK = 0.08f;

    /** The per-player state indexes: growth, last tick's growth (partialTick lerp), stream ticks left,
     * the carrier Allay's id, the pulse level and last tick's pulse level. */
    private static final int GROW = 0;
    private static final int GROW_O = 1;
    private static final int STREAM = 2;
    private static final int ALLAY = 3;
    private static final int PULSE = 4;
    private static final int PULSE_O = 5;

    /** The translucent lens. */
    private static final RenderType BUBBLE = RenderTypes.entityTranslucent(
            Identifier.fromNamespaceAndPath("allayfolks", "textures/misc/air_bubble.png"));

    private AirBubbleRenderer() {}

    /**
     * The pixel kind:
     * <ul>
     *   <li>{@link #FACE} — inside a face;</li>
     *   <li>{@link #EDGE} — on the border of a face;</li>
     *   <li>{@link #GLINT} — a glossy fragment.</li>
     * </ul>
     */
    private enum Look { FACE, EDGE, GLINT }

    private record Pixel(Vector3f center, Direction side, Vector3f u, Vector3f v, Look look) {}

    /**
     * The cube's pixels (6 faces of 12×12): every pixel is a center on the cube's surface, plus basis
     * vectors of HALF a pixel side.
     */
    private static final List<Pixel> PIXELS = buildCube();
    /**
     * Per-player state keyed by player entity id, each value a six-slot array laid out by the
     * indexes above. Entries are made and removed only in onClientTick.
     */
    private static final Map<Integer, float[]> BUBBLES = new HashMap<>();

    /**
     * Builds 6 faces × 12 × 12 = 864 pixels once; each becomes one quad per draw. For Y faces
     * "down" runs along Z, otherwise along -Y, and right = normal × down.
     */
    private static List<Pixel> buildCube() {
        int n = CELLS * 2;
        List<Pixel> pixels = new ArrayList<>();
        for (Direction s : Direction.values()) {
            Vector3f normal = new Vector3f(s.getStepX(), s.getStepY(), s.getStepZ());
            Vector3f down = s.getAxis() == Direction.Axis.Y
                    ? new Vector3f(0, 0, s == Direction.UP ? 1 : -1) : new Vector3f(0, -1, 0);
            Vector3f right = new Vector3f(normal).cross(down);
            for (int dx = 0; dx < n; dx++) {
                for (int dy = 0; dy < n; dy++) {
                    Look look;
                    // The outer ring of every face is EDGE and is tested before isGlint, so a
                    // glint never lands on a border cell.
                    if (dx == 0 || dy == 0 || dx == n - 1 || dy == n - 1) {
                        look = Look.EDGE;
                    } else if (isGlint(dx, dy, n)) {
                        look = Look.GLINT;
                    } else {
                        look = Look.FACE;
                    }
                    // Offsets run from (0 - 6 + 0.5)/16 = -5.5/16 to +5.5/16. With a half side of
                    // 0.5/16, the pixels tile a face exactly from -RADIUS to +RADIUS.
                    Vector3f center = new Vector3f(normal).mul(RADIUS)
                            .add(new Vector3f(right).mul((dx - n / 2f + 0.5f) * CELL))
                            .add(new Vector3f(down).mul((dy - n / 2f + 0.5f) * CELL));
                    pixels.add(new Pixel(center, s,
                            new Vector3f(right).mul(CELL / 2f), new Vector3f(down).mul(CELL / 2f), look));
                }
            }
        }
        return pixels;
    }

    /**
     * Three diagonal streaks of constant dx + dy. With n = 12 they are the cells (2,3),(3,2);
     * (3,5),(4,4),(5,3); and (7,10),(8,9),(9,8),(10,7).
     */
    private static boolean isGlint(int dx, int dy, int n) {
        return (dx + dy == n - 7 && dx >= 2 && dy >= 2)
                || (dx + dy == n - 4 && dx >= 3 && dy >= 3 && dx <= n - 7)
                || (dx + dy == 2 * n - 7 && dx >= n - 5 && dy >= n - 5);
    }

    /** Every player renderer (default + slim skin) gets the bubble layer. */
    @SubscribeEvent
    static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerModelType skin : event.getSkins()) {
            AvatarRenderer<AbstractClientPlayer> renderer = event.getPlayerRenderer(skin);
            if (renderer != null) {
                renderer.addLayer(new Layer(renderer));
            }
        }
    }

    /** Advances growth and pulse, and spawns the stream's and the pop's particles. */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        // Entity ids belong to a level, so state is dropped whenever no level is loaded.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            BUBBLES.clear();
            return;
        }

        // Active bubbles: the player's id — the Allay's id.
        Map<Integer, Integer> active = new HashMap<>();
        // If two allays carry the same player, the one met last in this loop wins.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof AxolotlAllay allay && allay.getBubblePlayer() != null) {
                active.put(allay.getBubblePlayer().getId(), allay.getId());
            }
        }
        // An existing entry keeps its first allay id. A new one starts with no growth and a full
        // stream.
        active.forEach((player, allay) -> BUBBLES.computeIfAbsent(player,
                key -> new float[]{0f, 0f, STREAM_TICKS, allay, 0f, 0f}));

        Iterator<Map.Entry<Integer, float[]>> it = BUBBLES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, float[]> e = it.next();
            float[] b = e.getValue();
            // The previous values are saved before advancing so rendering can lerp between ticks.
            b[GROW_O] = b[GROW];
            b[PULSE_O] = b[PULSE];
            // From a full pulse of 1 it reaches 0 after 13 ticks (1 / 0.08 = 12.5).
            b[PULSE] = Math.max(0f, b[PULSE] - PULSE_FADE_PER_TICK);

            // The pop uses the current growth. The entry is removed even if the player is no
            // longer loaded and no particles appear.
            if (!active.containsKey(e.getKey())) {
                // The Allay has let go: the bubble pops and is gone.
                if (level.getEntity(e.getKey()) instanceof Player gone) {
                    pop(level, gone.getEyePosition(), RADIUS * b[GROW]);
                }
                it.remove();
                continue;
            }

            // Growth waits until the stream has finished. If the player cannot be found, the
            // stream is skipped and growth starts at once.
            if (b[STREAM] > 0 && level.getEntity(e.getKey()) instanceof Player eye) {
                stream(level, level.getEntity((int) b[ALLAY]), eye, b);
            } else {
                // At 0.2 per tick the bubble reaches full growth five ticks after the stream ends,
                // clamped at 1.
                b[STREAM] = 0;
                b[GROW] = Math.min(1f, b[GROW] + GROW_PER_TICK);
            }
        }
    }

    /** The bubble stream: particles fly from the Allay's mouth to the player's eyes; when the stream ends,
     * bubbles burst around the head and the pulse starts. */
    private static void stream(ClientLevel level, @Nullable Entity allay, Player eye, float[] b) {
        Vec3 eyes = eye.getEyePosition();
        // Without the allay no stream particles are shown, but the countdown below still runs, so
        // the burst and growth still come.
        if (allay != null) {
            Vec3 muzzle = allay.position().add(0, allay.getBbHeight() * 0.55, 0);
            Vec3 toward = eyes.subtract(muzzle);
            // The stream front moves 1/8 of the way per tick: 1 - 7/8 = 0.125 on the first tick
            // and 1 on the last.
            float travel = 1f - (b[STREAM] - 1) / STREAM_TICKS;
            Vec3 rise = toward.normalize().scale(0.08);
            for (int i = 0; i < 4; i++) {
                // Each particle trails up to a quarter of the path behind the front, but never
                // behind the muzzle.
                double t = Math.max(0, travel - level.getRandom().nextDouble() * 0.25);
                Vec3 p = muzzle.add(toward.scale(t));
                level.addParticle(ParticleTypes.BUBBLE,
                        p.x + level.getRandom().nextGaussian() * 0.05,
                        p.y + level.getRandom().nextGaussian() * 0.05,
                        p.z + level.getRandom().nextGaussian() * 0.05,
                        rise.x, rise.y, rise.z);
            }
        }
        // The stream has run out: bubbles burst around the eyes.
        if (--b[STREAM] <= 0) {
            for (int i = 0; i < 20; i++) {
                Vec3 dir = new Vec3(level.getRandom().nextGaussian(), level.getRandom().nextGaussian(),
                        level.getRandom().nextGaussian()).normalize();
                Vec3 p = eyes.add(dir.scale(RADIUS));
                level.addParticle(ParticleTypes.BUBBLE, p.x, p.y, p.z,
                        dir.x * 0.06, dir.y * 0.06, dir.z * 0.06);
            }
            // Both values are set so the interpolation starts at full brightness instead of
            // ramping up from the old value.
            b[PULSE_O] = 1f;
            b[PULSE] = 1f;
        }
    }

    /** The bubble's pop burst: particles fly outward from the bubble's surface. */
    private static void pop(ClientLevel level, Vec3 eyes, float radius) {
        // Sixteen normalized Gaussian directions scatter evenly over a sphere. At zero growth they
        // all start at the eyes.
        for (int i = 0; i < 16; i++) {
            Vec3 dir = new Vec3(level.getRandom().nextGaussian(), level.getRandom().nextGaussian(),
                    level.getRandom().nextGaussian()).normalize();
            Vec3 p = eyes.add(dir.scale(radius));
            level.addParticle(ParticleTypes.BUBBLE_POP, p.x, p.y, p.z,
                    dir.x * 0.04, dir.y * 0.04, dir.z * 0.04);
        }
    }

    /** Growth 0..1 (interpolated with partialTick). */
    private static float swell(float[] b, float partialTick) {
        return Math.min(1f, Mth.lerp(partialTick, b[GROW_O], b[GROW]));
    }

    /** The HEAD-BOUND cube in third person (rides the head's transform). */
    private static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector collector,
                           int packedLight, AvatarRenderState state, float yRot, float xRot) {
            float[] b = BUBBLES.get(state.id);
            // Nothing to draw without a bubble or for an invisible player.
            if (b == null || state.isInvisible) {
                return;
            }
            float partialTick = state.partialTick;
            float ticksExisted = state.ageInTicks;
            pose.pushPose();
            // The head's transform makes the cube follow head turns and nods.
            getParentModel().head.translateAndRotate(pose);
            pose.translate(0, -0.25f, 0); // the skull's visual center, not the seam
            // Two negated axes keep the determinant positive, so quad winding and outward normals
            // stay as built.
            pose.scale(-1, -1, 1);
            // drawCube pushes and pops, so the submitted entry is placed in a fresh stack rather
            // than drawn into directly.
            collector.submitCustomGeometry(pose, BUBBLE, (entry, consumer) -> {
                PoseStack head = new PoseStack();
                head.last().set(entry);
                drawCube(head, consumer, b, partialTick, ticksExisted, packedLight);
            });
            pose.popPose();
        }
    }

    /** First person: pixel frames along the screen edges, fading in with the growth and brightened by the
     * pulse. */
    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Third person shows the head layer instead, so the frames are drawn only in first person.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        float[] b = BUBBLES.get(mc.player.getId());
        if (b == null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        float pulse = Mth.lerp(partialTick, b[PULSE_O], b[PULSE]);
        // At full growth and full pulse a = 2.2. The outer alpha 0.45 × 2.2 = 0.99, and the glint
        // alpha 1.1 is clamped to 1 in argb.
        float a = swell(b, partialTick) * (1f + 1.2f * pulse);
        GuiGraphicsExtractor g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Screen cell size, at least 2 GUI units.
        int p = Math.max(2, Math.min(w, h) / 60);

        int outer = argb(0.45f * a, TINT, 0.12f);
        // The inner band sits one cell further in and brightens with the pulse.
        int inner = argb(0.12f * a + 0.25f * pulse, TINT, 0.0f);
        int glint = argb(0.5f * a, 0xFFFFFF, 0.0f);

        // Two frames along the screen edges.
        frame(g, 0, w, h, p, outer);
        // The inner frame is inset by one cell, so it fills the ring just inside the outer frame.
        frame(g, p, w, h, p, inner);
        // Glossy streaks in the top-left corner.
        for (int i = 0; i < 4; i++) {
            // Glint cells begin at cell 2, just past the two frame rings: (2,5) to (5,2), then
            // (4,7) and (5,6).
            fillCell(g, p, 2 + i, 5 - i, glint);
        }
        for (int i = 0; i < 2; i++) {
            fillCell(g, p, 4 + i, 7 - i, glint);
        }
        // A glossy streak in the bottom-right corner.
        final int cols = w / p;
        final int rows = h / p;
        for (int i = 0; i < 3; i++) {
            fillCell(g, p, cols - 3 - i, rows - 5 + i, glint);
        }
    }

    private static void frame(GuiGraphicsExtractor g, int inset, int w, int h, int p, int color) {
        g.fill(inset, inset, w - inset, inset + p, color);
        g.fill(inset, h - inset - p, w - inset, h - inset, color);
        // The side strips stop at the top and bottom strips so no corner is filled twice by
        // translucent color.
        g.fill(inset, inset + p, inset + p, h - inset - p, color);
        g.fill(w - inset - p, inset + p, w - inset, h - inset - p, color);
    }

    private static void fillCell(GuiGraphicsExtractor g, int p, int cx, int cy, int color) {
        g.fill(cx * p, cy * p, (cx + 1) * p, (cy + 1) * p, color);
    }

    /**
     * Each channel is capped at 255 so whitening cannot carry into the next channel. With TINT and
     * whiten 0.12: 170→200, 223→253, 255 stays 255.
     */
    private static int argb(float alpha, int rgb, float whiten) {
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) + whiten * 255));
        int gg = Math.min(255, (int) (((rgb >> 8) & 0xFF) + whiten * 255));
        int bb = Math.min(255, (int) ((rgb & 0xFF) + whiten * 255));
        return ((int) (Mth.clamp(alpha, 0f, 1f) * 255) << 24) | (r << 16) | (gg << 8) | bb;
    }

    /**
     * Draws the custom-geometry cube into the renderer-provided buffer. The scale follows the growth with a
     * slight overshoot, plus a wobble over time.
     */
    private static void drawCube(PoseStack pose, VertexConsumer consumer, float[] b,
                                 float partialTick, float ticksExisted, int packedLight) {
        float t = swell(b, partialTick);
        // The overshoot peaks above 1, e.g. t = 0.8 gives about 1.035. The scale snaps to exactly
        // 1 at full growth and is 0 at t = 0.
        float scale = t >= 1 ? 1f
                : Mth.sin(t * Mth.HALF_PI) * (1f + 0.15f * Mth.sin(t * Mth.PI));
        // A 3.5% wobble with a period of about 25 ticks (2π / 0.25). X and Z stretch while Y
        // squashes by the same fraction.
        float wobble = 0.035f * Mth.sin(ticksExisted * 0.25f);
        pose.pushPose();
        pose.scale(scale * (1f + wobble), scale * (1f - wobble), scale * (1f + wobble));
        PoseStack.Pose face = pose.last();
        for (Pixel pixel : PIXELS) {
            drawPixel(consumer, face, pixel, packedLight);
        }
        pose.popPose();
    }

    /**
     * One PIXEL = one quad; its alpha and color come from its look.
     */
    private static void drawPixel(VertexConsumer consumer, PoseStack.Pose pose,
                                  Pixel pixel, int packedLight) {
        float alpha = switch (pixel.look) {
            case FACE -> 0.10f;  // the face is the soft lens itself
            case EDGE -> 0.50f;  // the border stands out
            case GLINT -> 0.65f; // glossy fragments stand out
        };
        boolean glint = pixel.look == Look.GLINT;
        float whiten = pixel.look == Look.EDGE ? 0.12f : 0f;
        // 0.6666667, 0.8745098 and 1.0 are TINT's channels divided by 255 and must follow TINT.
        // EDGE adds the same 0.12 whitening as the outer frame.
        float red = glint ? 1f : Math.min(1f, 0.6666667f + whiten);
        float green = glint ? 1f : Math.min(1f, 0.8745098f + whiten);
        float blue = glint ? 1f : Math.min(1f, 1.0f + whiten);

        Vector3f c = pixel.center;
        Vector3f u = pixel.u;
        Vector3f vv = pixel.v;
        Direction side = pixel.side;
        // The corners go around the center in one direction, and every pixel maps the whole
        // texture (UV 0..1).
        vertex(consumer, pose, c.x - u.x - vv.x, c.y - u.y - vv.y, c.z - u.z - vv.z,
                red, green, blue, alpha, 0, 0, packedLight, side);
        vertex(consumer, pose, c.x + u.x - vv.x, c.y + u.y - vv.y, c.z + u.z - vv.z,
                red, green, blue, alpha, 1, 0, packedLight, side);
        vertex(consumer, pose, c.x + u.x + vv.x, c.y + u.y + vv.y, c.z + u.z + vv.z,
                red, green, blue, alpha, 1, 1, packedLight, side);
        vertex(consumer, pose, c.x - u.x + vv.x, c.y - u.y + vv.y, c.z - u.z + vv.z,
                red, green, blue, alpha, 0, 1, packedLight, side);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose,
                               float x, float y, float z, float r, float g, float b, float a,
                               float u, float v, int light, Direction side) {
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, side.getStepX(), side.getStepY(), side.getStepZ());
    }
}
