package com.renronix.allayfolks.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.MinerVeinMarks;
import com.renronix.allayfolks.entity.job.Ores;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix4f;

/**
 * Client-side marking of the veins the player's miner allays are working:
 * an outline of every marked block in the colour of its ore, with the block
 * being mined right now pulsing brighter on top, and/or a ping beacon over
 * each vein, depending on the miner marker setting. Both are drawn without
 * depth testing, so they show through terrain.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class MinerVeinOutline {

    private MinerVeinOutline() {}

    @SubscribeEvent
    static void registerPipelines(RegisterRenderPipelinesEvent event) {

        // Both pipelines are registered here; the XRAY_LINES and XRAY_QUADS render types below are
        // built on them.
        event.registerPipeline(XRAY_LINES_PIPELINE);
        event.registerPipeline(XRAY_QUADS_PIPELINE);

    }

    @SubscribeEvent
    static void onSubmit(SubmitCustomGeometryEvent event) {

        // Reap any spotted entity that was removed from the level so its
        // glow doesn't stick after it's gone.
        if (!MinerVeinMarks.SPOTTED.isEmpty()
                && Minecraft.getInstance().level instanceof ClientLevel world) {
            // Removing through keySet() drops the whole entry from SPOTTED.
            MinerVeinMarks.SPOTTED.keySet()
                    .removeIf(id -> world.getEntity(id) == null);
        }
        // With no marked veins, nothing below is swept or drawn.
        if (MinerVeinMarks.CLIENT.isEmpty()) return;
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) return;
        ClientConfig.MinerMarker mode = ClientConfig.minerMarker();
        if (mode == ClientConfig.MinerMarker.OFF) return;

        // Sweep up any entries whose allay is gone, dead or not the player's.
        MinerVeinMarks.CLIENT.entrySet().removeIf(entry -> {
            Entity entity = level.getEntity(entry.getKey());
            // A missing entity fails the pattern match too, so its entry is dropped like a dead or
            // foreign one.
            return !(entity instanceof AbstractModAllay allay) || !allay.isAlive()
                    || !allay.isOwnedBy(minecraft.player);
        });

        PoseStack pose = event.getPoseStack();
        CameraRenderState camera = event.getLevelRenderState().cameraRenderState;
        SubmitNodeCollector nodes = event.getSubmitNodeCollector();
        // Game ticks plus the partial tick, so the pulse, bob and ring move smoothly between
        // ticks. Taken within the 24000-tick day, which the 30-tick ring fills whole, so the float
        // keeps the partial tick however long the world has run.
        float time = level.getGameTime() % 24000L + minecraft.getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);

        // The block outlines are skipped entirely in PING mode.
        if (mode != ClientConfig.MinerMarker.PING) {

        // Gather every box to draw this frame, then emit them in a single
        // submitCustomGeometry call.
        java.util.List<Box> boxes = new java.util.ArrayList<>();
        // Alpha of the current block: 0.8 + 0.1·sin, so it swings between 0.7 and 0.9 with a
        // period of about 25 ticks (2π / 0.25).
        float pulse = CURRENT_ALPHA - PULSE + PULSE * net.minecraft.util.Mth.sin(time * 0.25F);
        for (MinerVeinMarks.Marks marks : MinerVeinMarks.CLIENT.values()) {
            BlockPos current = marks.current().orElse(null);
            int colour = colourOf(level, marks);
            for (BlockPos pos : marks.vein()) {
                // The current block is skipped here so it is drawn once, with the pulsing alpha,
                // below. A null current never equals a position.
                if (pos.equals(current)) continue;
                // Only the near ones.
                if (minecraft.player.distanceToSqr(Vec3.atCenterOf(pos)) > RANGE * RANGE) continue;
                boxes.add(new Box(pos, colour, VEIN_ALPHA));
            }
            // The current block is added after its vein and is not range-checked.
            if (current != null) boxes.add(new Box(current, colour, pulse));
        }

        pose.pushPose();
        // Box coordinates are world positions, so the pose is shifted by the camera position to
        // make them camera-relative.
        pose.translate(-camera.pos.x, -camera.pos.y, -camera.pos.z);
        nodes.submitCustomGeometry(pose, XRAY_LINES, (lastPose, buffer) -> {
            for (Box box : boxes) box(lastPose, buffer, box.pos, box.colour, box.alpha);
        });
        pose.popPose();

        }

        // OFF has already returned, so every mode except OUTLINE goes on to draw pings.
        if (mode == ClientConfig.MinerMarker.OUTLINE) return;

        // One beacon over every marked vein.
        for (MinerVeinMarks.Marks marks : MinerVeinMarks.CLIENT.values()) {
            // Pings are not limited by RANGE.
            ping(pose, nodes, camera, middleOf(marks), colourOf(level, marks), time);
        }
    }

    /**
     * The beacon hovering over a marked vein: a camera-facing diamond with
     * an expanding ring, drawn as one quad batch.
     */
    private static void ping(PoseStack pose, SubmitNodeCollector nodes,
                             CameraRenderState camera, Vec3 at, int colour, float time) {

        Vec3 eye = camera.pos;
        // The beacon grows with distance so it stays readable far away: 0.08 at the camera, 0.08 +
        // 0.006·100 = 0.68 at 100 blocks.
        float size = PING_SIZE + PING_PER_BLOCK * (float) eye.distanceTo(at);
        // Bob of ±0.05 with a period of about 63 ticks (2π / 0.1).
        float bob = 0.05F * net.minecraft.util.Mth.sin(time * 0.1F);
        pose.pushPose();
        pose.translate(at.x - eye.x, at.y - eye.y + PING_LIFT + bob, at.z - eye.z);
        // The diamond and ring lie in the XY plane; this rotation makes them face the camera.
        pose.rotate(camera.orientation);
        // After this scale, radius 1.0 in diamond() and frame() is one beacon size.
        pose.scale(size, size, size);
        // The ring grows and fades over each RING_TICKS cycle.
        float phase = (time % RING_TICKS) / RING_TICKS;
        nodes.submitCustomGeometry(pose, XRAY_QUADS, (last, quads) -> {
            Matrix4f matrix = last.pose();
            // Dark rim under everything.
            diamond(quads, matrix, 1.0F + RIM / PING_SIZE, 0x202020, 0.75F);
            diamond(quads, matrix, 1.0F, colour, 0.95F);
            // Inner core at 0.45 of the radius, in the lightened hue.
            diamond(quads, matrix, 0.45F, lighter(colour), 0.95F);
            // Over a cycle the ring grows from radius 1.0 to 2.6, 0.0225 / 0.08 ≈ 0.28 wide, while
            // alpha falls from 0.8 to 0. At half a cycle: radius 1.8, alpha 0.4.
            frame(quads, matrix, 1.0F + RING_GROWTH * phase, RING_WIDTH / PING_SIZE,
                    colour, 0.8F * (1.0F - phase));
        });
        pose.popPose();
    }

    /**
     * A filled diamond of radius r in the XY plane. colour is 0xRRGGBB; any bits above are ignored
     * and alpha is passed separately.
     */
    private static void diamond(VertexConsumer quads, Matrix4f matrix, float r,
                                int colour, float alpha) {

        // Corner order (top → left → bottom → right) makes one four-vertex
        // quad.
        float red = ((colour >> 16) & 0xFF) / 255.0F;
        float green = ((colour >> 8) & 0xFF) / 255.0F;
        float blue = (colour & 0xFF) / 255.0F;

        quads.addVertex(matrix, 0, r, 0).setColor(red, green, blue, alpha);
        quads.addVertex(matrix, -r, 0, 0).setColor(red, green, blue, alpha);
        quads.addVertex(matrix, 0, -r, 0).setColor(red, green, blue, alpha);
        quads.addVertex(matrix, r, 0, 0).setColor(red, green, blue, alpha);
    }

    /**
     * A square ring: the diamond's four corners joined into four edge quads
     * between radius {@code r - width} and {@code r}.
     */
    private static void frame(VertexConsumer quads, Matrix4f matrix, float r,
                              float width, int colour, float alpha) {

        float red = ((colour >> 16) & 0xFF) / 255.0F;
        float green = ((colour >> 8) & 0xFF) / 255.0F;
        float blue = (colour & 0xFF) / 255.0F;
        float inner = r - width;
        float[][] out = {{0, r}, {-r, 0}, {0, -r}, {r, 0}};
        float[][] in = {{0, inner}, {-inner, 0}, {0, -inner}, {inner, 0}};
        for (int i = 0; i < 4; i++) {
            // j wraps to 0, so the fourth edge joins the last corner back to the first.
            int j = (i + 1) % 4;
            // an edge quad: outer a, outer b, inner b, inner a
            quads.addVertex(matrix, out[i][0], out[i][1], 0).setColor(red, green, blue, alpha);
            quads.addVertex(matrix, out[j][0], out[j][1], 0).setColor(red, green, blue, alpha);
            quads.addVertex(matrix, in[j][0], in[j][1], 0).setColor(red, green, blue, alpha);
            quads.addVertex(matrix, in[i][0], in[i][1], 0).setColor(red, green, blue, alpha);
        }
    }

    /** The same hue pulled halfway to white. */
    private static int lighter(int colour) {

        int r = (colour >> 16) & 0xFF;
        int g = (colour >> 8) & 0xFF;
        int b = colour & 0xFF;
        // Integer halving rounds down and alpha bits are dropped. For example, 0x345EC3 becomes
        // 0x99AEE1.
        return (r + (255 - r) / 2) << 16 | (g + (255 - g) / 2) << 8 | (b + (255 - b) / 2);
    }

    /** The glow colour of an entity, or -1 when unmarked. */
    public static int glowOf(Entity entity) {

        // -1 can never be a marker colour, since those only use the low 24 bits.
        if ((MinerVeinMarks.CLIENT.isEmpty() && MinerVeinMarks.SPOTTED.isEmpty())
                || ClientConfig.minerMarker() == ClientConfig.MinerMarker.OFF) return -1;
        // A spotted entity glows while it's alive, in range and in sight of
        // the player or of its spotter; otherwise it's forgotten.
        Integer spotter = MinerVeinMarks.SPOTTED.get(entity.getId());
        if (spotter != null) {
            Minecraft minecraft = Minecraft.getInstance();
            // The range is 48 blocks, compared squared (2304).
            if (!entity.isAlive() || entity.isRemoved() || minecraft.player == null
                    || minecraft.player.distanceToSqr(entity) > 48.0 * 48.0) {
                MinerVeinMarks.SPOTTED.remove(entity.getId());
            }
            else if (minecraft.player.hasLineOfSight(entity)
                    || entity.level().getEntity(spotter) instanceof net.minecraft.world.entity.LivingEntity miner
                       && miner.hasLineOfSight(entity)) {
                return com.renronix.allayfolks.compat.QuarkStonelings.isOne(entity)
                        ? STONELING
                        : SPOTTED;
            }
        }
        for (MinerVeinMarks.Marks marks : MinerVeinMarks.CLIENT.values()) {
            // A shell glows in its vein's synced colour; 0 means no colour, so CANDLE is used.
            if (marks.toretoise() == entity.getId()) {
                return marks.colour() != 0 ? marks.colour() : CANDLE;
            }
        }
        return -1;
    }

    /** The vein shell, if it's renderable: in the client level and alive. */
    @org.jetbrains.annotations.Nullable
    private static net.minecraft.world.entity.Entity shellOf(
            ClientLevel level, MinerVeinMarks.Marks marks) {

        // A negative id means the vein has no shell.
        net.minecraft.world.entity.Entity shell = marks.toretoise() >= 0
                ? level.getEntity(marks.toretoise()) : null;
        return shell != null && shell.isAlive() ? shell : null;
    }

    /**
     * Where this vein is: the top of the shell when there is one, else the
     * centroid of the marked blocks.
     */
    private static Vec3 middleOf(MinerVeinMarks.Marks marks) {

        ClientLevel level = Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity shell = level != null
                ? shellOf(level, marks) : null;
        if (shell != null) {
            float partial = Minecraft.getInstance().getDeltaTracker()
                    .getGameTimeDeltaPartialTick(false);
            return shell.getPosition(partial).add(0, shell.getBbHeight(), 0);
        }
        java.util.List<BlockPos> blocks = new java.util.ArrayList<>(marks.vein());
        // The current block counts too; if it is also in the vein, it weighs twice.
        marks.current().ifPresent(blocks::add);
        double x = 0;
        double y = 0;
        double z = 0;
        for (BlockPos pos : blocks) {
            x += pos.getX() + 0.5;
            y += pos.getY() + 0.5;
            z += pos.getZ() + 0.5;
        }
        // With no blocks, this returns (0, 0, 0) instead of dividing by zero.
        int n = Math.max(1, blocks.size());
        return new Vec3(x / n, y / n, z / n);
    }

    private record Box(BlockPos pos, int colour, float alpha) {}

    /**
     * Emit one inflated 12-edge wireframe box. Each line vertex carries both
     * a colour and a unit normal, which the lines vertex format needs.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer lines,
                            BlockPos pos, int colour, float alpha) {

        // 0.004 on every side, so the box is 1.008 wide.
        AABB b = new AABB(pos).inflate(GROW);
        // Alpha 0.35 becomes 89 and 0.9 becomes 230.
        int argb = ARGB.color(Math.round(alpha * 255.0F), colour);
        float[] xs = {(float) b.minX, (float) b.maxX};
        float[] ys = {(float) b.minY, (float) b.maxY};
        float[] zs = {(float) b.minZ, (float) b.maxZ};
        // Each (i, j) pair gives one edge along each axis, so 2 × 2 × 3 = 12 edges.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                line(pose, lines, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], argb);
                line(pose, lines, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], argb);
                line(pose, lines, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], argb);
            }
        }
    }

    private static void line(PoseStack.Pose pose, VertexConsumer lines,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1, int argb) {

        // The normal is the edge direction. Every edge here is 1.008 long, so the length is never
        // zero.
        float nx = x1 - x0;
        float ny = y1 - y0;
        float nz = z1 - z0;
        float length = net.minecraft.util.Mth.sqrt(nx * nx + ny * ny + nz * nz);
        nx /= length;
        ny /= length;
        nz /= length;
        lines.addVertex(pose, x0, y0, z0).setColor(argb).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
        lines.addVertex(pose, x1, y1, z1).setColor(argb).setNormal(pose, nx, ny, nz).setLineWidth(LINE_WIDTH);
    }

    /**
     * The outline colour for an entry: with a shell, its synced colour (or
     * the candle colour when it has none). Otherwise the first marked block
     * with a known ore tag gives its tag colour; a non-air block that is in
     * the vein or is an ore gives its texture colour. The candle colour when
     * nothing matches.
     */
    private static int colourOf(ClientLevel level, MinerVeinMarks.Marks marks) {

        // A shell's synced colour takes precedence over anything found in the blocks.
        if (marks.toretoise() >= 0) {
            return marks.colour() != 0 ? marks.colour() : CANDLE;
        }
        java.util.List<BlockPos> blocks = new java.util.ArrayList<>(marks.vein());
        marks.current().ifPresent(blocks::add);
        // The first block that gives a colour wins: vein blocks first, then the current block.
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            // Tags are tried in list order, so a block in several ore tags takes the first match's
            // colour.
            for (java.util.Map.Entry<TagKey<Block>, Integer> ore : ORE_COLOURS) {
                if (state.is(ore.getKey())) return ore.getValue();
            }
            // A block outside the vein, which can only be the current block, counts only if it is
            // an ore.
            if (state.isAir() || !marks.vein().contains(pos) && !Ores.isOre(state)) continue;
            // The cache key is the block, not the state, so the first state sampled sets the
            // colour for all of that block's states. A CANDLE fallback is cached as well.
            return TEXTURE_COLOURS.computeIfAbsent(state.getBlock(), block -> textureColour(state));
        }
        return CANDLE;
    }

    /** Texture colours per block, sampled once. */
    private static final java.util.Map<Block, Integer> TEXTURE_COLOURS = new java.util.HashMap<>();

    /** The width of every ore-marker edge. */
    private static final float LINE_WIDTH = 2.0F;

    /**
     * The dominant colour of a block's particle sprite: the average of the
     * top fifth of its mostly-opaque pixels, ranked by saturation when enough
     * of them are saturated, else by brightness. The candle colour when the
     * sprite can't be read or has no such pixel.
     */
    private static int textureColour(BlockState state) {

        try {
            TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager()
                    .getBlockStateModelSet().getParticleMaterial(state).sprite();
            NativeImage image = sprite.contents().getOriginalImage();
            int w = sprite.contents().width();
            int h = sprite.contents().height();
            java.util.List<float[]> px = new java.util.ArrayList<>();
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgba = image.getPixel(x, y);
                    // Pixels with alpha below 128 are left out.
                    if ((rgba >>> 24) < 128) continue;
                    float r = ((rgba >> 16) & 0xFF) / 255.0F;
                    float g = ((rgba >> 8) & 0xFF) / 255.0F;
                    float b = (rgba & 0xFF) / 255.0F;
                    float max = Math.max(r, Math.max(g, b));
                    float min = Math.min(r, Math.min(g, b));
                    // HSV-style saturation; black has zero saturation, which avoids dividing by
                    // zero.
                    float sat = max <= 0.0F ? 0.0F : (max - min) / max;
                    px.add(new float[]{r, g, b, sat, max});
                }
            }
            if (px.isEmpty()) return CANDLE;
            long saturated = px.stream().filter(c -> c[3] > 0.25F).count();
            // For a 16×16 sprite (256 pixels), at least 256 / 20 + 1 = 13 pixels must have
            // saturation above 0.25 to rank by saturation (index 3); otherwise pixels are ranked
            // by brightness (index 4).
            int sampleChannel = saturated >= px.size() / 20 + 1 ? 3 : 4;
            px.sort((a, c) -> Float.compare(c[sampleChannel], a[sampleChannel]));
            // For 256 pixels, the top 51 are averaged; at least one is always used.
            int n = Math.max(1, px.size() / 5);
            float r = 0, g = 0, b = 0;
            for (int i = 0; i < n; i++) {
                r += px.get(i)[0];
                g += px.get(i)[1];
                b += px.get(i)[2];
            }
            return ((int) (r / n * 255.0F)) << 16
                    | ((int) (g / n * 255.0F)) << 8
                    | (int) (b / n * 255.0F);
        }
        catch (RuntimeException ignored) {
            return CANDLE;
        }
    }

    /** Default marker colour, also used for shells without a synced colour. */
    private static final int CANDLE = 0xFFCC59;

    /** Glow of a spotted stoneling. */
    private static final int STONELING = 0xA8C8A0;

    /** Glow of any other spotted entity. */
    private static final int SPOTTED = 0xF0DC8C;


    /** The marker colour per ore tag. */
    private static final List<Map.Entry<TagKey<Block>, Integer>> ORE_COLOURS = List.of(
            Map.entry(Ores.ORES_COAL, 0xD0D0D0),
            Map.entry(Ores.ORES_IRON, 0xD8AF93),
            Map.entry(Ores.ORES_COPPER, 0xE77C56),
            Map.entry(Ores.ORES_GOLD, 0xFCEE4B),
            Map.entry(Ores.ORES_REDSTONE, 0xFF2A2A),
            Map.entry(Ores.ORES_LAPIS, 0x345EC3),
            Map.entry(Ores.ORES_DIAMOND, 0x5DECF5),
            Map.entry(Ores.ORES_EMERALD, 0x17DD62),
            Map.entry(Ores.ORES_QUARTZ, 0xEDE6DF),
            Map.entry(Ores.ORES_NETHERITE_SCRAP, 0x8A5A48)
    );

    /**
     * Alpha of vein blocks other than the current one.
     */
    private static final float VEIN_ALPHA = 0.35F;

    private static final float CURRENT_ALPHA = 0.9F;

    /**
     * Half the swing of the current block's pulse around CURRENT_ALPHA - PULSE.
     */
    private static final float PULSE = 0.1F;

    // The marker sits just outside the cell face so it never z-fights the
    // face it's riding on.
    private static final double GROW = 0.004;

    /** Vein markers farther than this from the player aren't drawn. */
    private static final double RANGE = 64.0;

    // ── PING mode ─────────────────────────────────────────────────────────
    private static final float PING_SIZE = 0.08F;

    /**
     * Added to the beacon size per block of distance from the camera.
     */
    private static final float PING_PER_BLOCK = 0.006F;

    private static final float RIM = 0.0175F;

    private static final float RING_WIDTH = 0.0225F;

    /**
     * At the end of a cycle, the ring reaches 1 + 1.6 = 2.6 diamond radii.
     */
    private static final float RING_GROWTH = 1.6F;

    /**
     * Length of one ring cycle, in ticks.
     */
    private static final int RING_TICKS = 30;

    /**
     * Height above the vein point, in blocks, before the bob is added.
     */
    private static final double PING_LIFT = 0.7;

    // ── "X-ray" pipeline + renderers ──────────────────────────────────────
    // Quad pipeline for the ping beacon, without a depth state so it shows
    // through blocks.
    private static final RenderPipeline XRAY_QUADS_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(AllayFolks.id("pipeline/xray_quads"))
            .withDepthStencilState(java.util.Optional.empty())
            .build();

    private static final RenderType XRAY_QUADS = RenderType.create(
            "allayfolks_xray_quads",
            RenderSetup.builder(XRAY_QUADS_PIPELINE).sortOnUpload().createRenderSetup());

    /**
     * Line pipeline with translucent blending and no depth state, so the
     * vein outlines show through terrain. Each line vertex gets a unit
     * normal via {@link VertexConsumer#setNormal} because the lines vertex
     * format requires one.
     */
    private static final RenderPipeline XRAY_LINES_PIPELINE = RenderPipeline.builder(
                    RenderPipelines.LINES_SNIPPET)
            .withLocation(AllayFolks.id("pipeline/xray_lines"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(java.util.Optional.empty())
            .build();

    static final RenderType XRAY_LINES = RenderType.create("allayfolks_xray_lines",
            RenderSetup.builder(XRAY_LINES_PIPELINE).createRenderSetup());
}
