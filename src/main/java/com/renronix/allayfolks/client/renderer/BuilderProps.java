/*
 * Plays a builder allay's animated block move on the client. start() loads a named clip of
 * per-role 3x4 matrix frames from a JSON resource and records a Scene under the allay's entity id.
 * Each client tick expires finished or stale scenes and swaps the worked block, and its door or
 * bed partner, to air in the client world once the world holds the expected state. render()
 * redraws that block along the clip, plus fog, star, bucket and fluid props. Scenes share one
 * static map tied to the level they started in; a scene must go through end() before it is
 * discarded so hidden blocks come back, except when the level itself is replaced.
 */
package com.renronix.allayfolks.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobPace;

import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-side props for a Builder's move.
 *
 * <p>The worked block (and its other half, for doors and beds) is hidden from the client
 * world and drawn along the animation clip instead, then put back when the move ends.
 * Liquids stay in the world; for them the clip's bucket, stream and water overlays are drawn.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BuilderProps {

    /** One action, by entity id. A worker holds at most one scene at a time. */
    private static final Map<Integer, Scene> SCENES = new HashMap<>();

    /** The level the running scenes took their blocks from. */
    @Nullable private static Level sceneLevel;

    /** Ticks taken off the clip time, counted from the scene's start. */
    private static final double START_LAG = 1.5;

    /** A scene older than this many ticks ends and puts its blocks back. */
    private static final long GIVE_UP_TICKS = 200;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private BuilderProps() {}

    /** Loaded clips by name. Unreadable or missing files are remembered as absent. */
    private static final Map<String, Optional<Clip>> CLIPS = new HashMap<>();

    /**
     * Textures for the flat cards that patch draws for the clip's fog and ting roles.
     */
    private static final Identifier FOG = AllayFolks.id("textures/misc/glass_fog.png");
    private static final Identifier STAR = AllayFolks.id("textures/misc/glass_star.png");

    /**
     * Each role maps to frames sampled fps times per second; a frame is 12 floats, a row-major 3x3
     * linear part in slots 0 to 8 followed by the translation in slots 9 to 11. length is in the
     * same seconds as Scene.time and ends the scene once reached.
     */
    private record Clip(
            double fps,
            double length,
            double land,
            Map<String, float[][]> roles) {

        /** One role's matrix at {@code t} seconds, held at the last frame. Null while its frame is zeroed. */
        @Nullable
        float[] at(String role, double t) {
            // A role the clip does not name, or one with no frames, draws nothing.
            float[][] frames = roles.get(role);
            if (frames == null || frames.length == 0) return null;
            // Negative times, such as the first ticks taken by START_LAG, clamp to frame 0.
            // Example: fps 20 and t 0.26 give f 5.2, so frame 5 is blended 20% toward frame 6.
            double f = Math.max(0, t * fps);
            int i = (int) Math.floor(f);
            // At or past the second-to-last frame the last frame is held, so times beyond the clip
            // stay on its final pose.
            if (i >= frames.length - 1) return zero(frames[frames.length - 1]) ? null : frames[frames.length - 1];
            float[] a = frames[i];
            float[] b = frames[i + 1];
            // Across a switch between a zeroed and a visible frame there is no blend: the role
            // keeps frame a's state for the whole interval, so it pops in or out at a frame
            // boundary.
            if (zero(a) != zero(b)) return zero(a) ? null : a;
            if (zero(a)) return null;
            float u = (float) (f - i);
            float[] out = new float[12];
            // Linear blend of all 12 entries, translation included; the blended linear part is
            // used as is.
            for (int k = 0; k < 12; k++) out[k] = a[k] + (b[k] - a[k]) * u;
            return out;
        }

        /**
         * A frame counts as zeroed when its three diagonal entries and two off-diagonal entries
         * are all exactly 0, which marks the role as absent on that frame.
         */
        private static boolean zero(float[] m) {
            return m[0] == 0 && m[4] == 0 && m[8] == 0 && m[1] == 0 && m[3] == 0;
        }
    }

    /**
     * Resolves a clip by name from builder_props/<name>.json in the mod's namespace, caching the
     * result; null means the file is missing or could not be read.
     */
    @Nullable
    private static Clip clip(String name) {
        // computeIfAbsent stores the Optional even when it is empty, so a bad or missing file is
        // read and logged only on the first request for that name, since CLIPS is never cleared
        // here.
        return CLIPS
                .computeIfAbsent(name, n -> {
                    try {
                        Optional<Resource> resource = Minecraft.getInstance()
                                .getResourceManager()
                                .getResource(AllayFolks.id("builder_props/" + n + ".json"));
                        if (resource.isEmpty()) return Optional.empty();
                        try (Reader reader = resource.get().openAsReader()) {
                            // Expects a top-level object with fps, length and land numbers and a
                            // roles object whose values are arrays of 12-number rows; any shape
                            // mismatch throws and lands in the catch below.
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            // LinkedHashMap keeps roles in file order.
                            Map<String, float[][]> roles = new LinkedHashMap<>();
                            for (Map.Entry<String, JsonElement> role : json.getAsJsonObject("roles").entrySet()) {
                                JsonArray rows = role.getValue().getAsJsonArray();
                                float[][] frames = new float[rows.size()][];
                                for (int i = 0; i < rows.size(); i++) {
                                    JsonArray row = rows.get(i).getAsJsonArray();
                                    float[] m = new float[12];
                                    // Entries past the twelfth are ignored; a shorter row throws.
                                    for (int k = 0; k < 12; k++) m[k] = row.get(k).getAsFloat();
                                    frames[i] = m;
                                }
                                roles.put(role.getKey(), frames);
                            }
                            return Optional.of(new Clip(
                                    json.get("fps").getAsDouble(),
                                    json.get("length").getAsDouble(),
                                    json.get("land").getAsDouble(),
                                    roles));
                        }
                    } catch (Exception e) {
                        AllayFolks.LOGGER.warn(
                                "Allay Folks: builder props {} unreadable: {}",
                                n,
                                e.toString());
                        return Optional.empty();
                    }
                })
                .orElse(null);
    }

    /** One running move: the worked block, its other half if any, and the clip. */
    private static final class Scene {
        /**
         * The position the move works on and the state it had when the move began; end() restores
         * this state.
         */
        final BlockPos pos;
        final BlockState state;
        /**
         * Pivot the clip plays around, in world coordinates; render offsets every prop from here.
         */
        final Vec3 at;
        /**
         * Yaw in degrees, fed to turn().
         */
        final float yaw;
        final Clip clip;
        /**
         * Game time when the scene began; both the clip clock and the GIVE_UP_TICKS limit count
         * from it.
         */
        final long start;
        /**
         * Partner half of a door-like or bed block and its state; null and air when the block has
         * no partner.
         */
        @Nullable final BlockPos otherPos;
        final BlockState other;
        /**
         * Set once the client world's block has been swapped to air, so end() knows to restore it
         * and the tick does not swap it again.
         */
        boolean hidden;
        boolean otherHidden;
        /**
         * Set after the chime plays, so it sounds once per scene.
         */
        boolean tinged;

        Scene(BlockPos pos, BlockState state, Vec3 at, float yaw, Clip clip, long start) {
            this.pos = pos;
            this.state = state;
            this.at = at;
            this.yaw = yaw;
            this.clip = clip;
            this.start = start;
            // Blocks with a DOUBLE_BLOCK_HALF property pair vertically, so a lower half at y 64
            // pairs with the upper half at y 65, and the reverse.
            BlockPos op = null;
            BlockState o = Blocks.AIR.defaultBlockState();
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                boolean lower =
                        state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
                op = lower ? pos.above() : pos.below();
                o = state.setValue(
                        BlockStateProperties.DOUBLE_BLOCK_HALF,
                        lower ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER);
            } else if (state.getBlock()instanceof BedBlock
                    && state.hasProperty(BlockStateProperties.BED_PART)) {
                // A bed's head lies one block in the facing direction from its foot, so the foot
                // looks forward and the head looks back.
                boolean foot = state.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT;
                Direction facing = state.getValue(BedBlock.FACING);
                op = pos.relative(foot ? facing : facing.getOpposite());
                o = state.setValue(BlockStateProperties.BED_PART, foot ? BedPart.HEAD : BedPart.FOOT);
            }
            otherPos = op;
            other = o;
        }

        /**
         * Clip time in seconds: ticks since start, less START_LAG, plus the partial tick,
         * converted by the builder pace. Example: start 1000, game time 1010 and partial 0.5 give
         * 10 - 1.5 + 0.5 = 9 ticks before conversion. Returns 0 with no level loaded.
         */
        double time(float partialTick) {
            Level level = Minecraft.getInstance().level;
            if (level == null) return 0;
            return JobPace.BUILDER
                    .seconds(level.getGameTime() - start - START_LAG + partialTick);
        }
    }

    /** Starts a move for the allay, ending any move it was already playing. */
    public static void start(int allayId, BlockPos pos, BlockState state, String move, Vec3 at, float yaw) {
        // Without a client level there is nothing to hide or play, so the request is ignored.
        Level level = Minecraft.getInstance().level;
        if (level == null) return;
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (level != sceneLevel) {
            SCENES.clear();
            sceneLevel = level;
        }
        // An earlier move by the same allay is ended first, so its hidden blocks are restored
        // before a new scene can hide them again.
        Scene old = SCENES.remove(allayId);
        if (old != null) end(level, old);
        Clip clip = clip(move);
        // An unknown or unreadable clip leaves the allay with no scene; the old one has already
        // been ended.
        if (clip == null) return;
        // Air is accepted only for the build_pour move; any other move on an air position starts
        // nothing.
        if (state.isAir() && !move.equals("build_pour")) return;
        // immutable() keeps the stored position from changing if the caller passed a mutable one
        // and reuses it.
        SCENES.put(allayId, new Scene(pos.immutable(), state, at, yaw, clip, level.getGameTime()));
    }

    /** Put back anything that had been taken away where the world is still air. */
    private static void end(Level level, Scene scene) {
        // Restores only where the world is still air, so a block that has arrived meanwhile is not
        // overwritten; UPDATE_CLIENTS with UPDATE_KNOWN_SHAPE redraws the cell without neighbour
        // shape updates.
        if (scene.hidden && level.getBlockState(scene.pos).isAir()) {
            level.setBlock(scene.pos, scene.state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        if (scene.otherHidden
                && scene.otherPos != null
                && level.getBlockState(scene.otherPos).isAir()) {
            level.setBlock(scene.otherPos, scene.other, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Runs after every client tick: drops all scenes when the level goes away or changes, then for
     * each scene either ends it or keeps its blocks hidden.
     */
    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Level level = Minecraft.getInstance().level;
        // With no level, scenes are forgotten without end(), since there is no world to put blocks
        // back into.
        if (level == null) {
            SCENES.clear();
            sceneLevel = null;
            return;
        }
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (level != sceneLevel) {
            SCENES.clear();
            sceneLevel = level;
        }
        // An explicit Iterator lets finished scenes be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<Integer, Scene>> it = SCENES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Scene> entry = it.next();
            Scene scene = entry.getValue();
            Entity entity = level.getEntity(entry.getKey());
            // A scene ends when its allay is gone, when it is more than GIVE_UP_TICKS old, or when
            // its clip time has reached the clip length, whichever comes first.
            if (entity == null
                    || entity.isRemoved()
                    || level.getGameTime() - scene.start > GIVE_UP_TICKS
                    || scene.time(0) >= scene.clip.length) {
                end(level, scene);
                it.remove();
                continue;
            }
            // Chime once, when the clip's star first appears.
            if (!scene.tinged && scene.clip.at("ting", scene.time(0)) != null) {
                scene.tinged = true;
                level.playLocalSound(
                        scene.pos,
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.NEUTRAL,
                        0.7F,
                        1.7F,
                        false);
            }
            // Liquids stay in the world; other blocks are hidden while the clip draws them.
            if (scene.state.getBlock()instanceof LiquidBlock) continue;
            // The block is hidden only once the client world shows exactly the recorded state, so
            // a block not yet present client-side is hidden on a later tick when it appears;
            // hidden stops it being cleared twice.
            if (!scene.hidden && level.getBlockState(scene.pos).equals(scene.state)) {
                level.setBlock(scene.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                scene.hidden = true;
            }
            // The partner half is hidden on its own under the same rule.
            if (scene.otherPos != null
                    && !scene.otherHidden
                    && level.getBlockState(scene.otherPos).equals(scene.other)) {
                level.setBlock(
                        scene.otherPos,
                        Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                scene.otherHidden = true;
            }
        }
    }

    /** True while the allay has a scene playing. */
    public static boolean playing(AbstractModAllay allay) {
        // Only scenes still in the map count, so this turns false on the tick a scene ends.
        return SCENES.containsKey(allay.getId());
    }

    /** True while some scene is moving the block at {@code pos}. */
    public static boolean carrying(BlockPos pos) {
        // Checks both the main and the partner position of every scene; pos.equals(null) is false
        // for scenes without a partner.
        for (Scene scene : SCENES.values()) {
            if (scene.pos.equals(pos) || pos.equals(scene.otherPos)) return true;
        }
        return false;
    }

    /**
     * Builds a 4x4 affine matrix from a 12-float frame: slots r*3+c fill the 3x3 part row by row
     * and slots 9 to 11 the translation column, leaving the bottom row at 0,0,0,1. Example:
     * 1,0,0,0,1,0,0,0,1,0,2,0 gives identity moved 2 up.
     */
    private static Matrix4f matrix(float[] m) {
        Matrix4f out = new Matrix4f();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) out.setRowColumn(r, c, m[r * 3 + c]);
            out.setRowColumn(r, 3, m[9 + r]);
        }
        // determineProperties recomputes JOML's cached flags after the raw writes, as turn() also
        // needs.
        return out.determineProperties();
    }

    /** Rotation about Y by the scene's yaw, applied to every role. */
    private static Matrix4f turn(float yaw) {
        double y = Math.toRadians(yaw);
        float cos = (float) Math.cos(y);
        float sin = (float) Math.sin(y);
        // MC y is clockwise seen from above, so minecraft_yrot(d) is GL rotate_y(-d).
        Matrix4f r = new Matrix4f();
        // Only the four X/Z entries change; the Y row and column keep identity, so heights are
        // untouched.
        r.setRowColumn(0, 0, cos);
        r.setRowColumn(2, 0, sin);
        r.setRowColumn(0, 2, -sin);
        r.setRowColumn(2, 2, cos);
        // setRowColumn leaves the cached factoring behind; normal() reads the flags and
        // would transform the rig's normals by a stale matrix.
        return r.determineProperties();
    }

    /**
     * Draws the allay's scene, if any, for this frame; poses are built relative to the render
     * origin at, and every prop is placed through the scene's turn and its role's clip matrix.
     */
    public static void render(
            AbstractModAllay allay,
            float partialTick,
            Vec3 at,
            PoseStack poseStack,
            AllayDraw buffers) {
        Scene scene = SCENES.get(allay.getId());
        if (scene == null) return;
        Level level = allay.level();
        // Clamped to the clip length, so a frame drawn after the last tick but before the scene is
        // removed stays on the final pose.
        double t = Math.min(scene.time(partialTick), scene.clip.length);
        Matrix4f turn = turn(scene.yaw);
        Vec3 o = scene.at;
        // Light is sampled at the worked block's cell and shared by the block, the fog card and
        // the fluid boxes.
        int light = AllayDraw.lightAt(level, scene.pos);
        // Move the block along the clip relative to its last frame, so the last frame
        // maps to identity and the block ends where it sits in the world.
        float[] block = scene.clip.at("block", t);
        // The block role's final frame is its resting pose; null if the clip has no block role.
        float[] last =
                scene.clip.roles.containsKey("block")
                        ? scene.clip.roles.get("block")[scene.clip.roles.get("block").length - 1]
                        : null;
        if (block != null && last != null) {
            Matrix4f rest = matrix(last);
            // A near-singular resting frame cannot be inverted, so the block is not drawn at all
            // rather than drawn through a broken matrix.
            if (Math.abs(rest.determinant()) > 1.0e-6f) {
                // The transpose serves as turn's inverse because turn is a pure rotation, so the
                // clip's motion is applied in the scene's turned frame and then rotated back to
                // world axes.
                Matrix4f moved = new Matrix4f(turn)
                        .mul(matrix(block))
                        .mul(rest.invert())
                        .mul(new Matrix4f(turn).transpose());
                drawBlock(scene.state, scene.pos, o, at, moved, level, poseStack, buffers, light);
                // The partner half moves with the same matrix but is lit at its own cell.
                if (scene.otherPos != null)
                    drawBlock(scene.other, scene.otherPos, o, at, moved, level, poseStack, buffers,
                        AllayDraw.lightAt(level, scene.otherPos));
            }
        }
        // Fog and star cards; the star is drawn at full brightness.
        patch(FOG, scene.clip.at("fog", t), 0.85F, o, at, turn, poseStack, buffers, light);
        patch(STAR, scene.clip.at("ting", t), 1.0F, o, at, turn, poseStack, buffers, LightTexture.FULL_BRIGHT);
        // Fluid props only apply when the worked state carries a fluid; a plain solid block skips
        // them.
        FluidState fluid = scene.state.getFluidState();
        if (!fluid.isEmpty()) {
            float[] bucket = scene.clip.at("bucket", t);
            if (bucket != null) {
                // The fluid's own bucket, or a water bucket if it has none.
                ItemStack pail = new ItemStack(fluid.getType().getBucket());
                poseStack.pushPose();
                // Offset to the pivot, turned, placed by the bucket frame, then spun half a turn
                // about Y before the item is drawn in its FIXED display.
                Matrix4f whole = new Matrix4f()
                        .translate(
                                (float) (o.x - at.x),
                                (float) (o.y - at.y),
                                (float) (o.z - at.z))
                        .mul(turn)
                        .mul(matrix(bucket))
                        .rotateY(Mth.PI);
                poseStack.last().pose().mul(whole);
                // The normal matrix gets the inverse-transpose of the same transform, so shading
                // follows the bucket's rotation and any scale.
                poseStack.last().normal().mul(new Matrix3f(whole).normal());
                // The bucket is lit half a block above the pivot rather than at the worked block.
                buffers.item(
                        pail.isEmpty() ? new ItemStack(Items.WATER_BUCKET) : pail,
                        ItemDisplayContext.FIXED,
                        poseStack,
                        AllayDraw.lightAt(level, BlockPos.containing(o.add(0, 0.5, 0))),
                        null,
                        level,
                        allay.getId());
                poseStack.popPose();
            }
            // The pouring stream, and the poured fluid until the world holds it itself.
            liquidBox(scene, fluid, scene.clip.at("stream", t), -1.0F, o, at, turn, level, poseStack, buffers, light);
            // The world's fluid must be of the very same Fluid type as the worked state's for the
            // in-cell box to stop drawing.
            if (!level.getFluidState(scene.pos).is(fluid.getType()))
                liquidBox(scene, fluid, scene.clip.at("water", t), 0.0F, o, at, turn, level, poseStack, buffers, light);
        }
    }

    /**
     * Draws a block state through moved about the pivot; air is skipped, which covers a pour
     * started on an air position.
     */
    private static void drawBlock(BlockState state, BlockPos pos, Vec3 o, Vec3 at, Matrix4f moved, Level level, PoseStack poseStack, AllayDraw buffers, int light) {
        if (state.isAir()) return;
        // To the pivot, through the move, then into the block's own cell from there.
        Matrix4f whole =
                new Matrix4f()
                        .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                        .mul(moved)
                        .translate(
                                (float) (pos.getX() - o.x),
                                (float) (pos.getY() - o.y),
                                (float) (pos.getZ() - o.z));
        // Pose and normal are pushed and popped together, so the caller's stack is unchanged
        // afterwards.
        poseStack.pushPose();
        poseStack.last().pose().mul(whole);
        poseStack.last().normal().mul(new Matrix3f(whole).normal());
        // Model drawing itself is handed to HarvestedCrops.drawBlock with the transformed pose.
        HarvestedCrops.drawBlock(state, pos, level, poseStack, buffers, light);
        poseStack.popPose();
    }

    /** A flat textured card placed by the clip's matrix, which also carries its size. */
    private static void patch(Identifier texture, @Nullable float[] m, float alpha, Vec3 o, Vec3 at, Matrix4f turn, PoseStack poseStack, AllayDraw buffers, int light) {
        // A role that is absent or zeroed on this frame draws no card.
        if (m == null) return;
        Matrix4f whole =
                new Matrix4f()
                        .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                        .mul(turn)
                        .mul(matrix(m));
        poseStack.pushPose();
        poseStack.last().pose().mul(whole);
        poseStack.last().normal().mul(new Matrix3f(whole).normal());
        // The card goes to a translucent entity layer for the texture, tinted white with the given
        // alpha.
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityTranslucent(texture));
        // A unit quad facing -Z.
        quad(
                out,
                poseStack.last(),
                -.5f,
                -.5f,
                0,
                -.5f,
                .5f,
                0,
                .5f,
                .5f,
                0,
                .5f,
                -.5f,
                0,
                0,
                0,
                -1,
                0,
                0,
                1,
                1,
                1,
                1,
                1,
                alpha,
                light);
        poseStack.popPose();
    }

    /**
     * A unit box of {@code fluid}, from {@code y0} to {@code y0 + 1}, drawn through the
     * clip's matrix and tinted like the fluid in the world.
     */
    private static void liquidBox(
            Scene scene,
            FluidState fluid,
            @Nullable float[] m,
            float y0,
            Vec3 o,
            Vec3 at,
            Matrix4f turn,
            Level level,
            PoseStack poseStack,
            AllayDraw buffers,
            int light) {
        // Nothing is drawn while the role is absent or zeroed.
        if (m == null) return;
        // The fluid's still sprite covers every face; the tint comes from the model's tint source
        // at the worked position, or -1 when the fluid has none.
        FluidModel model =
                Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
        TextureAtlasSprite sprite = model.stillMaterial().sprite();
        int tint = model.fluidTintSource() == null
                ? -1
                : model.fluidTintSource()
                        .colorInWorld(
                                fluid, fluid.createLegacyBlock(), (ClientLevel) level, scene.pos);
        // Tint is ARGB, with bits 16-23, 8-15 and 0-7 giving red, green and blue. Example: -1
        // gives r, g, b and a all 1.
        float r = ((tint >> 16) & 0xFF) / 255f;
        float g = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        // Alpha is floored at 0.6, so a tint with a zero alpha byte still draws the box fairly
        // opaque; >>> keeps the top byte unsigned.
        float a = Math.max(0.6f, (tint >>> 24) / 255f);
        Matrix4f whole =
                new Matrix4f()
                        .translate((float) (o.x - at.x), (float) (o.y - at.y), (float) (o.z - at.z))
                        .mul(turn)
                        .mul(matrix(m));
        poseStack.pushPose();
        poseStack.last().pose().mul(whole);
        poseStack.last().normal().mul(new Matrix3f(whole).normal());
        VertexConsumer out = buffers.getBuffer(RenderTypes.translucentMovingBlock());
        PoseStack.Pose pose = poseStack.last();
        // The box is one block wide, centred on x and z, and spans y0 to y0 + 1 in clip space
        // before the clip matrix scales or moves it.
        float x0 = -0.5f, x1 = 0.5f, z0 = -0.5f, z1 = 0.5f, ya = y0, yb = y0 + 1;
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // Top face at yb, normal +Y; like every face it spans the whole sprite, so the texture
        // stretches with the box.
        quad(
                out,
                pose,
                x0,
                yb,
                z0,
                x0,
                yb,
                z1,
                x1,
                yb,
                z1,
                x1,
                yb,
                z0,
                0,
                1,
                0,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        // Bottom face at ya, normal -Y.
        quad(
                out,
                pose,
                x0,
                ya,
                z1,
                x0,
                ya,
                z0,
                x1,
                ya,
                z0,
                x1,
                ya,
                z1,
                0,
                -1,
                0,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        // Face at z0, normal -Z.
        quad(
                out,
                pose,
                x0,
                ya,
                z0,
                x0,
                yb,
                z0,
                x1,
                yb,
                z0,
                x1,
                ya,
                z0,
                0,
                0,
                -1,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        // Face at z1, normal +Z.
        quad(
                out,
                pose,
                x1,
                ya,
                z1,
                x1,
                yb,
                z1,
                x0,
                yb,
                z1,
                x0,
                ya,
                z1,
                0,
                0,
                1,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        // Face at x0, normal -X.
        quad(
                out,
                pose,
                x0,
                ya,
                z1,
                x0,
                yb,
                z1,
                x0,
                yb,
                z0,
                x0,
                ya,
                z0,
                -1,
                0,
                0,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        // Face at x1, normal +X.
        quad(
                out,
                pose,
                x1,
                ya,
                z0,
                x1,
                yb,
                z0,
                x1,
                yb,
                z1,
                x1,
                ya,
                z1,
                1,
                0,
                0,
                u0,
                v0,
                u1,
                v1,
                r,
                g,
                b,
                a,
                light);
        poseStack.popPose();
    }

    /**
     * Emits one quad as four vertices a, b, c, d sharing a normal, colour and light; the UV
     * corners run u0v1, u0v0, u1v0, u1v1, so a takes the texture's bottom-left and c its top-right
     * when v grows downward.
     */
    private static void quad(
            VertexConsumer out,
            PoseStack.Pose pose,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            float nx, float ny, float nz,
            float u0, float v0, float u1, float v1,
            float r, float g, float b, float a,
            int light) {
        // Position and normal both pass through the pose, so the normal is given in the quad's
        // local space; NO_OVERLAY leaves the props without any damage tint.
        out.addVertex(pose, ax, ay, az)
                .setColor(r, g, b, a)
                .setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
        out.addVertex(pose, bx, by, bz)
                .setColor(r, g, b, a)
                .setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
        out.addVertex(pose, cx, cy, cz)
                .setColor(r, g, b, a)
                .setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
        out.addVertex(pose, dx, dy, dz)
                .setColor(r, g, b, a)
                .setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
