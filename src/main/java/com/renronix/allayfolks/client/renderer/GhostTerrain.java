package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.client.GhostDraw;
import com.renronix.allayfolks.client.GhostMesh;
import com.renronix.allayfolks.client.SubmitBuffers;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The world as the allay sees it.
 *
 * <p>Chunk sections around the camera are baked into tinted, translucent ghost meshes that
 * are reused until the section's contents change. Sections close to the camera are drawn
 * block by block instead, so each block can breathe on its own clock and fade out right
 * around the eye.
 */
public final class GhostTerrain {

    /** Distance the allay sees, in blocks. */
    public static final int SIGHT = 24;

    /** Sections kept around the camera on each axis. */
    private static final int REACH = SIGHT / 16 + 1;

    /** Section builds allowed in a single frame. */
    private static final int BUILDS_PER_FRAME = 3;

    /** Baked sections checked for changes per frame. */
    private static final int CHECKS_PER_FRAME = 4;

    /** The ghost's blue tone the world is repainted in. */
    private static final float TINT_R = 196f / 255f, TINT_G = 226f / 255f, TINT_B = 1.0f;

    /** How strongly the tone is applied, mixed against white. */
    private static final float MIX = 0.5f;

    /** Opacity of the ghost forms. */
    private static final float ALPHA = 0.40f;

    // ---- bubble ----

    /** Sections closer than this, in blocks, are drawn block by block instead of baked. */
    private static final double NEAR = 12.0;

    /** Distances from the camera over which a live block fades in. */
    private static final double BUBBLE_IN = 0.0, BUBBLE_OUT = 0.010;

    /** Reach of the scan for enclosed blocks around the eye, in blocks. */
    private static final int FILL = 3;

    /** Blocks are drawn at 92 per cent of their size, shrunk about their centre. */
    private static final float BLOCK_SIZE = 0.92f;

    /**
     * Speed of the wave through the baked sections, speed of the wave through live blocks,
     * and how far a live block bobs at the peak of its wave.
     */
    private static final float WAVE_SPEED = 1.4f, BLOCK_WAVE_SPEED = 2.2f, BOB = 0.035f;

    /**
     * Cached because values() returns a new array on each call.
     */
    private static final Direction[] SIDES = Direction.values();

    private GhostTerrain() {}

    /** Chunk sections around the allay keyed by packed position. */
    private static final Long2ObjectMap<Section> SECTIONS = new Long2ObjectOpenHashMap<>();

    /**
     * The level SECTIONS was built for. A different level clears everything.
     */
    @Nullable
    private static ClientLevel meshedLevel;
    private static int checkTurn;

    /** Throws away every baked section for the current world. */
    public static void clear() {
        for (Section section : SECTIONS.values()) section.close();
        SECTIONS.clear();
        meshedLevel = null;
    }

    /**
     * Drops sections that are out of range, builds missing ones nearest first inside a
     * per-frame budget, and rebuilds sections whose contents changed.
     */
    public static void update(Minecraft client, Vec3 camera) {
        ClientLevel level = client.level;
        if (level == null) {
            clear();
            return;
        }
        // Compared by reference, so a new ClientLevel instance counts as a new world.
        if (level != meshedLevel) {
            clear();
            meshedLevel = level;
        }

        int cx = SectionPos.posToSectionCoord(camera.x);
        int cy = SectionPos.posToSectionCoord(camera.y);
        int cz = SectionPos.posToSectionCoord(camera.z);

        // Sections are dropped only beyond REACH + 1 but built within REACH, so a camera crossing
        // a section border back and forth does not rebuild the same ring. With SIGHT 24, REACH is
        // 24 / 16 + 1 = 2: a 5×5×5 cube is built, and a section is kept until it is more than 3
        // away on some axis.
        SECTIONS.long2ObjectEntrySet().removeIf(entry -> {
            long key = entry.getLongKey();
            boolean stale = Math.abs(SectionPos.x(key) - cx) > REACH + 1
                    || Math.abs(SectionPos.y(key) - cy) > REACH + 1
                    || Math.abs(SectionPos.z(key) - cz) > REACH + 1;
            if (stale) entry.getValue().close();
            return stale;
        });

        // Missing sections paired with their squared distance, so the nearest are built first.
        List<long[]> missing = new ArrayList<>();
        List<Section> present = new ArrayList<>();
        for (int x = cx - REACH; x <= cx + REACH; x++) {
            for (int y = cy - REACH; y <= cy + REACH; y++) {
                // Section rows outside the level's height are neither built nor counted missing.
                if (y < level.getMinSectionY() || y > level.getMaxSectionY()) continue;
                for (int z = cz - REACH; z <= cz + REACH; z++) {
                    long key = SectionPos.asLong(x, y, z);
                    Section section = SECTIONS.get(key);
                    if (section == null) {
                        // Squared distance in section units, as long, sorted ascending below.
                        missing.add(new long[] {key, (long) (x - cx) * (x - cx)
                                + (long) (y - cy) * (y - cy)
                                + (long) (z - cz) * (z - cz)});
                    } else {
                        present.add(section);
                    }
                }
            }
        }
        missing.sort(Comparator.comparingLong(pair -> pair[1]));

        int built = 0;
        for (long[] pair : missing) {
            if (built >= BUILDS_PER_FRAME) break;
            Section section = new Section(pair[0]);
            // build returns false when the chunk is not loaded. Such a section is not stored and
            // not counted, so it is tried again next frame.
            if (section.build(client, level)) {
                SECTIONS.put(pair[0], section);
                built++;
            }
        }

        if (!present.isEmpty()) {
            // Rechecks share the build budget, so a frame that built three new sections checks
            // nothing. checkTurn walks the present list round-robin, and floorMod keeps the index
            // non-negative after checkTurn overflows.
            for (int i = 0; i < CHECKS_PER_FRAME && built < BUILDS_PER_FRAME; i++) {
                Section section = present.get(Math.floorMod(checkTurn++, present.size()));
                // A check reads all 4096 states of the section, which is why only CHECKS_PER_FRAME
                // run each frame.
                if (section.signature(level) != section.baked) {
                    // If the chunk has unloaded, build returns before close(), so the old meshes
                    // and signature stay, but the budget is still spent.
                    section.build(client, level);
                    built++;
                }
            }
        }
    }

    /**
     * Draws the world around the camera: baked meshes for distant sections and live
     * blocks for the near ones.
     */
    public static void draw(SubmitBuffers buffers, PoseStack pose, Vec3 camera,
                            @Nullable Frustum frustum, float alpha, float seconds) {
        // Nothing is drawn until at least one section exists.
        if (SECTIONS.isEmpty() || alpha <= 0f) return;
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (level == null) return;

        var buffer = buffers.getBuffer(GhostDraw.FAR);
        List<Section> near = new ArrayList<>();

        pose.pushPose();
        pose.translate(-camera.x, -camera.y, -camera.z);
        for (Section section : SECTIONS.values()) {
            // A null frustum disables culling.
            if (frustum != null && !frustum.isVisible(section.box)) continue;
            boolean close = section.box.distanceToSqr(camera) < NEAR * NEAR;
            if (close) near.add(section);
            BlockPos origin = section.origin;
            pose.pushPose();
            pose.translate(origin.getX(), origin.getY(), origin.getZ());
            float strength = alpha * sectionAlpha(section, camera, seconds);
            // Close sections skip their baked solid mesh because the live pass redraws those
            // blocks, but their liquids stay baked because the live pass draws only model blocks.
            for (GhostMesh mesh : new GhostMesh[] {close ? null : section.mesh, section.liquids}) {
                if (mesh != null) mesh.replay(buffer, pose.last(), strength);
            }
            pose.popPose();
        }
        pose.popPose();

        if (!near.isEmpty()) {
            // This is a fresh random each frame, but emit reseeds it per block.
            var random = RandomSource.create();
            var cursor = new BlockPos.MutableBlockPos();
            var side = new BlockPos.MutableBlockPos();
            pose.pushPose();
            pose.translate(-camera.x, -camera.y, -camera.z);
            for (Section section : near) {
                float strength = alpha * falloff(section, camera);
                for (int i = 0; i < section.shown.length; i++) {
                    int index = section.shown[i];
                    // Unpacks the x + z*16 + y*256 layout: x in bits 0-3, z in bits 4-7, y in bits
                    // 8-11. For example, 419 gives x 3, z 10, y 1.
                    cursor.set(section.origin.getX() + (index & 15),
                            section.origin.getY() + (index >> 8 & 15),
                            section.origin.getZ() + (index >> 4 & 15));
                    drawNear(client, level, pose, buffer, section.shownStates[i], cursor, random, camera, strength, seconds);
                }
            }
            // Enclosed blocks right around the eye, which the baked sections leave out.
            BlockPos eye = BlockPos.containing(camera);
            // Enclosed blocks use a fixed 0.9 strength with no distance falloff.
            float strength = alpha * 0.9f;
            // Build records only blocks with a visible face, so this 7×7×7 scan adds the fully
            // enclosed ones around the eye block. Open blocks are skipped here so they are not
            // drawn twice.
            for (int dx = -3; dx <= 3; dx++)
                for (int dy = -3; dy <= 3; dy++)
                    for (int dz = -3; dz <= 3; dz++) {
                        cursor.setWithOffset(eye, dx, dy, dz);
                        BlockState state = level.getBlockState(cursor);
                        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL) continue;
                        if (isOpen(state, level, cursor, side)) continue;
                        drawNear(client, level, pose, buffer, state, cursor, random, camera, strength, seconds);
                    }
            pose.popPose();
        }
        buffers.endBatch(GhostDraw.FAR);
    }

    /** Section opacity: a slow wave through the world, scaled by the distance falloff. */
    private static float sectionAlpha(Section section, Vec3 camera, float seconds) {
        BlockPos origin = section.origin;
        // The phase shifts with position so the wave travels through the world. The wave stays in
        // 0..1, so the factor before falloff is 0.80..1.15.
        float wave = 0.5f + 0.5f * Mth.sin(seconds * WAVE_SPEED
                - (origin.getY() * 0.06f + (origin.getX() + origin.getZ()) * 0.025f));
        return (0.80f + 0.35f * wave) * falloff(section, camera);
    }

    /** Distance falloff: full at the camera, easing down to 0.15 at {@link #SIGHT} and beyond. */
    private static float falloff(Section section, Vec3 camera) {
        double distance = Math.sqrt(section.box.distanceToSqr(camera));
        // Example: a section 12 blocks away gives t 0.5 and 0.15 + 0.85 × 0.25 = 0.3625. A camera
        // inside the box gives 1.0.
        float t = (float) Mth.clamp(1.0 - distance / SIGHT, 0.0, 1.0);
        return 0.15f + 0.85f * t * t;
    }

    /**
     * Draws one block live, pulsing and bobbing on its own wave.
     */
    private static void drawNear(Minecraft client, ClientLevel level, PoseStack pose,
                                 VertexConsumer buffer, BlockState state,
                                 BlockPos pos, RandomSource random, Vec3 camera,
                                 float strength, float seconds) {
        // Fades to nothing as the block's centre reaches the camera.
        double gap = Math.sqrt(camera.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        // Smoothstep over BUBBLE_IN..BUBBLE_OUT. With 0 and 0.01, t reaches 1 once the centre is
        // 0.01 blocks away.
        float t = (float) Mth.clamp((gap - BUBBLE_IN) / (BUBBLE_OUT - BUBBLE_IN), 0.0, 1.0);
        int x = pos.getX(), z = pos.getZ();
        float wave = 0.5f + 0.5f * Mth.sin(seconds * BLOCK_WAVE_SPEED - (pos.getY() * 0.9f + (x + z) * 0.35f));
        // The wave factor ranges over 0.75..1.2 before the fade.
        float alpha = strength * (0.75f + 0.45f * wave) * t * t * (3f - 2f * t);
        // Skips blocks too faint to see.
        if (alpha < 0.01f) return;
        // There is no y term, so a whole column bobs together, up to BOB (0.035) blocks.
        float breath = BOB * Mth.sin(seconds * BLOCK_WAVE_SPEED - (x + z) * 0.35f);
        pose.pushPose();
        // A failing block is skipped, and popPose below still runs.
        try {
            pose.translate(x, pos.getY() + breath, z);
            emit(client, level, pose, buffer, state, pos, random, alpha);
        } catch (RuntimeException ignored) {
            // A block that fails to draw is skipped for this frame.
        }
        pose.popPose();
    }

    /**
     * True if any face would render against its neighbour. The last argument is scratch and is
     * overwritten.
     */
    private static boolean isOpen(BlockState state, ClientLevel level, BlockPos pos, BlockPos.MutableBlockPos cursor) {
        for (Direction side : SIDES) {
            cursor.setWithOffset(pos, side);
            if (Block.shouldRenderFace(level, pos, state, level.getBlockState(cursor), side)) return true;
        }
        return false;
    }

    /**
     * One chunk section around the camera: its baked meshes and where it stands.
     */
    private static final class Section {
        final long key;
        final BlockPos origin;
        final AABB box;
        @Nullable GhostMesh mesh;
        @Nullable GhostMesh liquids;
        /** Positions packed as (x + z*16 + y*256) of the exposed blocks, drawn live in the near pass. */
        int[] shown = new int[0];
        /** Matching states, read once at build time for the live draw. */
        BlockState[] shownStates = new BlockState[0];
        /**
         * MIN_VALUE marks "never built", and signature never returns it.
         */
        int baked = Integer.MIN_VALUE;

        Section(long key) {
            this.key = key;
            origin = new BlockPos(SectionPos.sectionToBlockCoord(SectionPos.x(key)),
                    SectionPos.sectionToBlockCoord(SectionPos.y(key)),
                    SectionPos.sectionToBlockCoord(SectionPos.z(key)));
            // The box reaches half a block past the section on every side. Culling, the NEAR test
            // and the falloff all measure against it.
            box = new AABB(origin.getX() - 0.5, origin.getY() - 0.5, origin.getZ() - 0.5,
                    origin.getX() + 16.5, origin.getY() + 16.5, origin.getZ() + 16.5);
        }

        @Nullable
        LevelChunkSection blocks(ClientLevel level) {
            // The false argument returns null for a chunk that is not present instead of loading
            // it.
            LevelChunk chunk = level.getChunkSource().getChunk(SectionPos.x(key), SectionPos.z(key), false);
            if (chunk == null) return null;
            int index = level.getSectionIndexFromSectionY(SectionPos.y(key));
            // Section Y outside the level's height has no section.
            return (index < 0 || index >= chunk.getSectionsCount()) ? null : chunk.getSection(index);
        }

        /**
         * Change detector without allocating: a hash over the identity hashes of the live
         * block states. A section that matches its last signature is not rebuilt. The values
         * reserved for "never built" and "not loaded" are mapped away from real hashes.
         */
        int signature(ClientLevel level) {
            LevelChunkSection blocks = blocks(level);
            // MIN_VALUE + 1 marks "not loaded", 0 marks all air, and real hashes that land on
            // either sentinel are moved to 2.
            if (blocks == null) return Integer.MIN_VALUE + 1;
            if (blocks.hasOnlyAir()) return 0;
            int hash = 1;
            for (int y = 0; y < 16; y++)
                for (int z = 0; z < 16; z++)
                    for (int x = 0; x < 16; x++)
                        hash = hash * 31 + System.identityHashCode(blocks.getBlockState(x, y, z));
            return hash == Integer.MIN_VALUE || hash == Integer.MIN_VALUE + 1 ? 2 : hash;
        }

        boolean build(Minecraft client, ClientLevel level) {
            LevelChunkSection blocks = blocks(level);
            if (blocks == null) return false;
            close();
            // The signature is stored before meshing, so a section whose meshing throws is not
            // retried until its contents change.
            baked = signature(level);
            // An all-air section counts as built, with no meshes.
            if (blocks.hasOnlyAir()) return true;

            try {
                GhostMesh far = new GhostMesh();
                GhostMesh fluids = new GhostMesh();
                FluidRenderer router = new FluidRenderer(client.getModelManager().getFluidStateModelSet());
                PoseStack flat = new PoseStack();
                RandomSource random = RandomSource.create();
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                BlockPos.MutableBlockPos beside = new BlockPos.MutableBlockPos();
                Liquid liquid = new Liquid(fluids);
                IntArrayList shownList = new IntArrayList();
                List<BlockState> states = new ArrayList<>();
                for (int y = 0; y < 16; y++)
                    for (int z = 0; z < 16; z++)
                        for (int x = 0; x < 16; x++) {
                            BlockState state = blocks.getBlockState(x, y, z);
                            if (state.isAir()) continue;
                            cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                            try {
                                if (state.getRenderShape() == RenderShape.MODEL && isOpen(state, level, cursor, beside)) {
                                    flat.pushPose();
                                    try {
                                        // Quads are baked relative to the section origin, and draw
                                        // translates by origin when replaying.
                                        flat.translate(x, y, z);
                                        emit(client, level, flat, far, state, cursor, random, 1f);
                                    } finally {
                                        flat.popPose();
                                    }
                                    // Remembered for the live pass once the camera comes close.
                                    shownList.add(x + z * 16 + y * 256);
                                    states.add(state);
                                }
                                FluidState fluid = state.getFluidState();
                                if (!fluid.isEmpty()) {
                                    router.tesselate(level, cursor,
                                            layer -> liquid, state, fluid);
                                }
                            } catch (RuntimeException ignored) {
                                // A block that misbehaves off-world is skipped, not fatal.
                            }
                        }
                shown = shownList.toIntArray();
                shownStates = states.toArray(new BlockState[0]);
                // Empty meshes are stored as null so draw skips them.
                mesh = far.isEmpty() ? null : far;
                liquids = fluids.isEmpty() ? null : fluids;
            } catch (RuntimeException error) {
                AllayFolks.LOGGER.debug("Ghost Form couldn't draw a piece of the world", error);
            }
            // Returns true even if meshing threw, so the section is kept and not rebuilt every
            // frame.
            return true;
        }

        void close() {
            mesh = null;
            liquids = null;
            shown = new int[0];
            shownStates = new BlockState[0];
        }
    }

    /**
     * Feeds one block's model quads, shrunk about the block centre, into a buffer, shaded
     * and tinted in the ghost's tone at the ghost's opacity.
     */
    private static void emit(Minecraft client, ClientLevel level, PoseStack flat,
                             VertexConsumer buffer,
                             BlockState state, BlockPos pos, RandomSource random, float alpha) {
        // The tint, mixed against white.
        float r = TINT_R * MIX + (1f - MIX), g = TINT_G * MIX + (1f - MIX), blue = TINT_B * MIX + (1f - MIX);
        // Shrink about the block centre.
        flat.pushPose();
        try {
            // Scaling about the centre maps a full block to 0.04..0.96, leaving a gap between
            // neighbours.
            flat.translate(0.5f, 0.5f, 0.5f);
            flat.scale(BLOCK_SIZE, BLOCK_SIZE, BLOCK_SIZE);
            flat.translate(-0.5f, -0.5f, -0.5f);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // Seeding from the block position keeps random model variants the same from frame to
            // frame, and the same in the baked and live draws.
            random.setSeed(state.getSeed(pos));
            client.getModelManager().getBlockStateModelSet().get(state).collectParts(random, parts);
            // The extra last pass with a null side collects quads not tied to a face. All quads are
            // emitted, whatever the neighbours.
            for (int i = 0; i <= SIDES.length; i++) {
                Direction side = i < SIDES.length ? SIDES[i] : null;
                for (BlockStateModelPart part : parts) {
                    for (BakedQuad quad : part.getQuads(side)) {
                        float b = 0.75f + 0.25f * GhostDraw.shade(quad);
                        GhostDraw.quad(buffer, flat.last(), quad, b * r, b * g, b * blue, ALPHA * alpha);
                    }
                }
            }
        } finally {
            flat.popPose();
        }
    }

    /**
     * A vertex consumer that repaints fluid vertices in the ghost's tone and opacity at full
     * brightness, replacing the fluid's own colour and dropping its UV1 channel.
     */
    private record Liquid(VertexConsumer inner) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            inner.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The incoming colour is ignored. Red and green are cut to 0.90 and 0.95, so liquids
            // sit a little bluer than blocks.
            inner.setColor((TINT_R * MIX + (1f - MIX)) * 0.90f, (TINT_G * MIX + (1f - MIX)) * 0.95f,
                    TINT_B * MIX + (1f - MIX), ALPHA);
            return this;
        }

        @Override
        public VertexConsumer setColor(int rgba) {
            // Unpacks ARGB into the four-int form, which then discards it.
            return setColor(rgba >> 16 & 255, rgba >> 8 & 255, rgba & 255, rgba >>> 24);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            inner.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // UV1 is dropped, not forwarded.
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Light arriving here is replaced with full block and sky light (15 each, 0xF000F0),
            // and the overlay is set at the same point.
            inner.setLight(15 << 20 | 15 << 4);
            inner.setOverlay(OverlayTexture.NO_OVERLAY);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            inner.setNormal(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setUv3(float u, float v) {
            inner.setUv3(u, v);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
