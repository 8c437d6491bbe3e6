package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.dev.ScreenPreview;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobPace;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-side block animations played while an Allay works at a block. Plain model blocks
 * are taken out of the world (replaced by a light block or air) and drawn moving by us;
 * chests keep their block and are moved through their block-entity renderer instead.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BlockMoves {
    private BlockMoves() {}

    /**
     * One named track from block_moves.json. length is in seconds, since it is compared with the
     * clip time, and fps turns that time into frame indices.
     */
    private static final class Track {
        final double length;
        final int fps;
        final float[][] frames; // 9: posX,Y,Z, rotX,Y,Z, scaleX,Y,Z
        @Nullable final float[] lid;
        /** Effect cubes per frame: fourteen floats per cube (tile, pixel size, origin and
         *  three edge vectors). */
        @Nullable float[][] fx;
        /** Per frame, whether the block's fire is lit (above 0.5). */
        @Nullable float[] lit;
        /** The first lit frame, or -1 when the fire is never lit. */
        int firstLit = -1;
        /** Embers glow on frames after the fire was first lit and is now out. */
        boolean embers(int f) {
            // Frames past the end of the lit array read its last entry, so a short lit list keeps
            // its final state.
            return lit != null && firstLit >= 0 && f > firstLit && lit[Math.min(lit.length - 1, f)] <= 0.5f;
        }

        Track(double length, int fps, float[][] frames, @Nullable float[] lid) {
            this.length = length;
            this.fps = fps;
            this.frames = frames;
            this.lid = lid;
        }

        /** The frame index at a point on the clock, clamped to the track. */
        int frameAt(double t) {
            // Floors t * fps and clamps it to the frame range. At fps 20, t 0.26 gives frame 5; a
            // negative time gives 0, and a time past the end gives the last frame.
            return (int) Math.max(0, Math.min(frames.length - 1, Math.floor(t * fps)));
        }

        float[] at(double t) {
            // Blends linearly between the two frames on either side of t * fps. j is clamped so
            // the last frame holds past the end. At fps 20 and t 0.1625, f is 3.25, so the result
            // is frame 3 moved a quarter of the way toward frame 4.
            double f = Math.max(0, Math.min(frames.length - 1, t * fps));
            int i = (int) Math.floor(f);
            int j = Math.min(frames.length - 1, i + 1);
            float u = (float) (f - i);
            float[] out = new float[9];
            for (int k = 0; k < 9; k++) out[k] = frames[i][k] + (frames[j][k] - frames[i][k]) * u;
            return out;
        }

        /**
         * Needs a non-null lid, which openness checks before calling. Blends linearly between lid
         * samples and holds the last sample past the end.
         */
        float lidAt(double t) {
            double f = Math.max(0, Math.min(lid.length - 1, t * fps));
            int i = (int) Math.floor(f);
            int j = Math.min(lid.length - 1, i + 1);
            return lid[i] + (lid[j] - lid[i]) * (float) (f - i);
        }
    }

    /**
     * One running animation, kept in CLIPS under its Allay's entity id. start is the game tick it
     * began on.
     */
    private static final class Clip {
        final BlockPos pos;
        @Nullable final BlockPos partner; // a chest's other half
        final float yaw; // the facing the clip was started with
        final String anim;
        final Track track;
        final long start;
        final boolean drawnHere;
        BlockState now; // restored when the clip ends
        boolean hidden;
        /** Where the light block for the filmed flame currently stands, if any. */
        @Nullable BlockPos flameLight;
        /** The fire state of the last tick (1 burning, 2 embers, 0 out, -1 none). */
        int lastFire = -1;

        Clip(BlockPos pos, @Nullable BlockPos partner, float yaw, String anim, Track track,
             long start, BlockState now, boolean drawnHere) {
            this.pos = pos;
            this.partner = partner;
            this.yaw = yaw;
            this.anim = anim;
            this.track = track;
            this.start = start;
            this.now = now;
            this.drawnHere = drawnHere;
        }

        /** Ticks the clock waits after the clip starts. */
        static final double START_LAG = 1.5;
        /** Seconds the clip keeps running after the track's end. */
        static final double HOLD = 1.0;

        double time(Level level, float partialTick) {
            // Takes the game ticks since the start, subtracts the lag, adds the partial tick and
            // floors at zero, then turns that into seconds by the anim's pace. A clip started at
            // tick 100 and read at tick 103 with partial 0.5 passes 2.0 ticks.
            return JobPace.of(anim).seconds(Math.max(0, level.getGameTime() - start - START_LAG + partialTick));
        }

        boolean covers(BlockPos at) {
            // at is the receiver, so a single chest's null partner gives false.
            return pos.equals(at) || at.equals(partner);
        }
    }

    /**
     * Holds one clip per Allay id. start() ends an Allay's old clip before putting in its new one.
     */
    private static final Map<Integer, Clip> CLIPS = new HashMap<>();

    /** The level the running clips took their blocks from. */
    @Nullable private static Level clipLevel;

    /** The light put where the filmed flame burns. */
    static final int FLAME_LIGHT = 11;
    /** The light of the embers after the fire went out. */
    static final int EMBER_LIGHT = 4;

    @Nullable private static Map<String, Track> tracks;

    /**
     * Read once on first use. Any failure is logged and the map keeps the tracks already put in
     * it; the file is not read again, because the field is then non-null. With no resource the map
     * is empty, so has() is false for every name.
     */
    private static Map<String, Track> tracks() {
        if (tracks == null) {
            tracks = new HashMap<>();
            try {
                var res = Minecraft.getInstance().getResourceManager().getResource(AllayFolks.id("block_moves.json"));
                if (res.isPresent()) {
                    try (Reader reader = res.get().openAsReader()) {
                        com.google.gson.JsonObject all =
                                com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                        for (var entry : all.entrySet()) {
                            var o = entry.getValue().getAsJsonObject();
                            var frames = o.getAsJsonArray("frames");
                            // Every frame row must hold at least nine numbers; a shorter row
                            // throws and ends the read for all later tracks.
                            float[][] f = new float[frames.size()][9];
                            for (int i = 0; i < f.length; i++) {
                                var row = frames.get(i).getAsJsonArray();
                                for (int k = 0; k < 9; k++) f[i][k] = row.get(k).getAsFloat();
                            }
                            float[] lid = null;
                            if (o.has("lid")) {
                                var l = o.getAsJsonArray("lid");
                                lid = new float[l.size()];
                                for (int i = 0; i < lid.length; i++) lid[i] = l.get(i).getAsFloat();
                            }
                            Track track = new Track(o.get("length").getAsDouble(), o.get("fps").getAsInt(), f, lid);
                            if (o.has("fx")) {
                                com.google.gson.JsonArray fx = o.getAsJsonArray("fx");
                                track.fx = new float[fx.size()][];
                                for (int i = 0; i < track.fx.length; i++) {
                                    var cubes = fx.get(i).getAsJsonArray();
                                    // Cubes are flattened to FX_STRIDE floats each. A frame with
                                    // no cubes gets an empty row, which drawFx skips.
                                    float[] row = new float[cubes.size() * FX_STRIDE];
                                    for (int c = 0; c < cubes.size(); c++) {
                                        var cube = cubes.get(c).getAsJsonArray();
                                        for (int k = 0; k < FX_STRIDE; k++)
                                            row[c * FX_STRIDE + k] = cube.get(k).getAsFloat();
                                    }
                                    track.fx[i] = row;
                                }
                            }
                            if (o.has("lit")) {
                                var l = o.getAsJsonArray("lit");
                                track.lit = new float[l.size()];
                                for (int i = 0; i < track.lit.length; i++) {
                                    track.lit[i] = l.get(i).getAsFloat();
                                    // firstLit is the first frame above 0.5 and stays -1 when no
                                    // frame is.
                                    if (track.firstLit < 0 && track.lit[i] > 0.5f) track.firstLit = i;
                                }
                            }
                            tracks.put(entry.getKey(), track);
                        }
                    }
                }
            } catch (Exception e) {
                AllayFolks.LOGGER.warn("allayfolks: block moves not read", e);
            }
        }
        return tracks;
    }

    public static boolean has(String anim) {
        return tracks().containsKey(anim);
    }

    /** A job started: if this block has a track, take it off the world and move it ourselves. */
    public static void start(int allayId, BlockPos pos, String anim, float yaw) {
        Level level = Minecraft.getInstance().level;
        Track track = tracks().get(anim);
        // With no level, or no track for anim, any running clip of this Allay is left as it is.
        if (level == null || track == null) return;
        // Clips from a level that has been replaced cannot be put back, so they are dropped.
        if (level != clipLevel) {
            CLIPS.clear();
            clipLevel = level;
        }
        Clip old = CLIPS.remove(allayId);
        if (old != null) end(level, old); // its block must stand before we read it again
        BlockState state = level.getBlockState(pos);
        // The old clip has already ended here, so an air block leaves the Allay with no clip at
        // all.
        if (state.isAir()) return;
        boolean chest = level.getBlockEntity(pos) instanceof ChestBlockEntity;
        // Chests are moved through their block-entity renderer; other blocks only when they
        // are plain models without a block-entity renderer of their own.
        var bench = level.getBlockEntity(pos);
        boolean plain = !chest && state.getRenderShape() == RenderShape.MODEL
                && (bench == null || Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(bench) == null);
        // Blocks that are neither chests nor plain models get no clip.
        if (!chest && !plain) return;
        BlockPos partner = null;
        if (chest && state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            // The partner lets chestClip and squashChest move both halves of a double chest.
            partner = pos.relative(ChestBlock.getConnectedDirection(state));
        }
        // drawnHere is true only for plain blocks. Chest clips are never hidden and never drawn by
        // render.
        Clip clip = new Clip(pos.immutable(), partner, yaw, anim, track, level.getGameTime(), state, plain);
        if (plain) hide(level, clip); // we draw the model ourselves: take the block out of the world
        CLIPS.put(allayId, clip);
    }

    /** The stand-in that takes the real block's place: a light block as bright as the block's
     *  own emission, or air when it emits nothing. */
    private static BlockState standIn(Level level, BlockState state, BlockPos pos) {
        int light = state.getLightEmission(level, pos);
        // Light blocks take levels 0 to 15, so brighter emission is capped at 15.
        return light > 0
                ? Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, Math.min(15, light))
                : Blocks.AIR.defaultBlockState();
    }

    private static void hide(Level level, Clip clip) {
        // UPDATE_KNOWN_SHAPE withholds shape updates from the neighbours, so they do not react to
        // the block leaving.
        level.setBlock(clip.pos, standIn(level, clip.now, clip.pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        clip.hidden = true;
    }

    /** Does this lit block burn with a fire? Furnaces, candles and campfires do, and any
     *  other block whose id names a stove, oven, grill, fire or kiln. */
    static boolean burns(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.LIT) || !state.getValue(BlockStateProperties.LIT)) return false;
        if (state.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock
                || state.is(BlockTags.CANDLES) || state.is(BlockTags.CAMPFIRES)) return true;
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return id.contains("stove") || id.contains("oven") || id.contains("grill")
                || id.contains("fire") || id.contains("kiln");
    }

    /**
     * Keeps the light of the hidden block's fire in the world while we draw it: the stand-in
     * follows the filmed lit state, embers and flicker, and a second light block follows the
     * filmed flame.
     */
    private static void followFire(Level level, Clip clip) {
        // The partial tick is 0 because this runs once per tick.
        double t = clip.time(level, 0);
        BlockState shown = clip.now;
        int fire = -1; // 1 burning, 2 embers, 0 out
        if (clip.track.lit != null && clip.now.hasProperty(BlockStateProperties.LIT)) {
            int f = clip.track.frameAt(t);
            boolean lit = clip.track.lit[Math.min(clip.track.lit.length - 1, f)] > 0.5f;
            fire = lit ? 1 : clip.track.embers(f) ? 2 : 0;
            shown = clip.now.setValue(BlockStateProperties.LIT, lit);
        }
        BlockState want = standIn(level, shown, clip.pos);
        // Embers glow faintly, even on a block that emits nothing itself.
        if (fire == 2) {
            want = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, EMBER_LIGHT);
        }
        // A burning fire flickers now and then.
        else if (want.is(Blocks.LIGHT) && burns(shown) && level.getRandom().nextInt(5) == 0) {
            // On one tick in five the light drops by one level, never below 1.
            want = want.setValue(LightBlock.LEVEL, Math.max(1, want.getValue(LightBlock.LEVEL) - 1));
        }
        // A change of fire state plays a sound.
        if (fire >= 0 && clip.lastFire >= 0 && fire != clip.lastFire) {
            boolean out = fire == 2;
            level.playLocalSound(clip.pos, out ? SoundEvents.FIRE_AMBIENT : SoundEvents.FURNACE_FIRE_CRACKLE,
                    net.minecraft.sounds.SoundSource.BLOCKS, out ? 0.6f : 1.0f,
                    0.9f + level.getRandom().nextFloat() * 0.2f, false);
        }
        clip.lastFire = fire;
        BlockState there = level.getBlockState(clip.pos);
        if (there.isAir() || there.is(Blocks.LIGHT)) {
            // Block states are shared instances, so the != check skips setting an unchanged state
            // every tick.
            if (there != want) level.setBlock(clip.pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        if (clip.track.fx == null) return;
        // Where the film has the flames, while the track runs.
        BlockPos flame = t <= clip.track.length && clip.track.fx != null
                ? flameAt(clip, clip.track.fx[Math.min(clip.track.fx.length - 1, clip.track.frameAt(t))]) : null;
        // No flame light on the block's own spot or in a block other than our own light.
        if (flame != null
                && (flame.equals(clip.pos) || !level.getBlockState(flame).isAir() && !flame.equals(clip.flameLight))) {
            flame = null;
        }
        // Equal when the flame stays on the same block, or when there is none before and none now.
        if (Objects.equals(flame, clip.flameLight)) {
            // The flame stays put: let its light flicker.
            if (flame != null && level.getBlockState(flame).is(Blocks.LIGHT)) {
                // On one tick in five the flame light shows FLAME_LIGHT - 1, that is 10 instead of
                // 11.
                int glow = level.getRandom().nextInt(5) == 0 ? FLAME_LIGHT - 1 : FLAME_LIGHT;
                if (level.getBlockState(flame).getValue(LightBlock.LEVEL) != glow) {
                    level.setBlock(flame,
                            Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, glow),
                            Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
            return;
        }
        // The old light goes before the new one is set, so at most one flame light stands per
        // clip.
        putOutFlame(level, clip);
        if (flame != null) {
            level.setBlock(flame, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, FLAME_LIGHT),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            clip.flameLight = flame.immutable();
        }
        if ("smeltfilm".equals(ScreenPreview.page())) AllayFolks.LOGGER.info("allayfolks smeltfilm light: {} t {} furnace {} flame {} {}",
                clip.anim, String.format("%.2f", t), level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, clip.pos), clip.flameLight,
                clip.flameLight == null ? "" : level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, clip.flameLight));
    }

    /** Four embers in the block's mouth: x, y and flicker speed. */
    private static final float[][] EMBERS = {
            {-0.19f, 0.2f, 0.9f}, {-0.06f, 0.17f, 1.3f}, {0.07f, 0.21f, 0.7f}, {0.19f, 0.18f, 1.1f}};

    private static float[] withEmbers(float[] row, float ticks) {
        float[] out = java.util.Arrays.copyOf(row, row.length + EMBERS.length * FX_STRIDE);
        for (int e = 0; e < EMBERS.length; e++) {
            // glow swings between 0 and 1 on a sine, each ember at its own speed and phase, so
            // size runs from 0.045 to 0.085.
            float glow = 0.5f + 0.5f * net.minecraft.util.Mth.sin(ticks * 0.15f * EMBERS[e][2] + e * 1.7f);
            float size = 0.045f + 0.04f * glow;
            int c = row.length + e * FX_STRIDE;
            out[c] = 0; // tile 0: the lava sprite
            // The origin sits half a size before the centre on each axis, and the three edges are
            // axis-aligned and size long, so each ember is a small cube centred on its point. The
            // pixel size at c + 1 stays 0, as sprite tiles ignore it.
            out[c + 2] = EMBERS[e][0] - size / 2;
            out[c + 3] = EMBERS[e][1] - size / 2;
            out[c + 4] = -0.53f - size / 2;
            out[c + 5] = size;
            out[c + 9] = size;
            out[c + 13] = size;
        }
        return out;
    }

    /** Where the film has the fire: the middle of the frame's cube tiles, turned from the
     *  bench's frame into the world's. */
    @Nullable
    private static BlockPos flameAt(Clip clip, float[] row) {
        double x = 0, y = 0, z = 0;
        int n = 0;
        // Trailing floats short of a full cube are ignored.
        for (int c = 0; c + FX_STRIDE <= row.length; c += FX_STRIDE) {
            if ((int) row[c] >= FX_SPRITES.length) { // cube tiles, not sprites
                // A cube's centre is its origin plus half the sum of its three edges.
                x += row[c + 2] + (row[c + 5] + row[c + 8] + row[c + 11]) / 2.0f;
                y += row[c + 3] + (row[c + 6] + row[c + 9] + row[c + 12]) / 2.0f;
                z += row[c + 4] + (row[c + 7] + row[c + 10] + row[c + 13]) / 2.0f;
                n++;
            }
        }
        if (n == 0) return null;
        Vector3f v = new Vector3f((float) (x / n), (float) (y / n), (float) (z / n))
                .rotateY((float) Math.toRadians(-clip.yaw));
        return BlockPos.containing(clip.pos.getX() + 0.5 + v.x, clip.pos.getY() + v.y, clip.pos.getZ() + 0.5 + v.z);
    }

    /** Takes the flame's light block back out of the world. */
    private static void putOutFlame(Level level, Clip clip) {
        if (clip.flameLight == null) return;
        // Only our own light is removed; anything else placed there since stays.
        if (level.getBlockState(clip.flameLight).is(Blocks.LIGHT))
            level.setBlock(clip.flameLight, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        clip.flameLight = null;
    }

    /** Lights out: the real block stands in its place again. */
    private static void end(Level level, Clip clip) {
        putOutFlame(level, clip);
        // A clip that never hid its block only had a flame light to clear.
        if (!clip.hidden) return;
        BlockState there = level.getBlockState(clip.pos);
        if (there.isAir() || there.is(Blocks.LIGHT)) level.setBlock(clip.pos, clip.now, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        clip.hidden = false;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            // Without a level there is nothing to restore, so the clips are simply dropped.
            CLIPS.clear();
            clipLevel = null;
            return;
        }
        // Clips from a level that has been replaced cannot be put back, so they are dropped.
        if (level != clipLevel) {
            CLIPS.clear();
            clipLevel = level;
        }
        var it = CLIPS.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Clip clip = entry.getValue();
            var entity = level.getEntity(entry.getKey());
            // The clip ends when its Allay is gone, the track and its hold are over, or it ran too long.
            boolean gone = !(entity instanceof AbstractModAllay) || entity.isRemoved()
                    || clip.time(level, 0) >= clip.track.length + Clip.HOLD
                    || level.getGameTime() - clip.start > 800;
            if (gone) {
                end(level, clip);
                it.remove();
                continue;
            }
            // Clips that hide nothing just run until an end condition is met.
            if (clip.hidden) {
                BlockState there = level.getBlockState(clip.pos);
                if (there.isAir() || there.is(Blocks.LIGHT)) {
                    followFire(level, clip);
                    continue;
                }
                if (there.getBlock() != clip.now.getBlock()) {
                    // Something else stands there now: we let go of it.
                    putOutFlame(level, clip);
                    // The clip is dropped without restoring anything, since the block it kept is
                    // no longer there.
                    clip.hidden = false;
                    clip.now = there;
                    it.remove();
                    continue;
                }
                // The same block was put back: take it down again.
                clip.now = there;
                hide(level, clip);
            }
        }
    }

    /** Whether this Allay's clip is drawing a hidden model block right now. */
    public static boolean playing(AbstractModAllay allay) {
        Clip clip = CLIPS.get(allay.getId());
        // Only plain blocks hidden by their clip count; chest clips never do.
        return clip != null && clip.drawnHere && clip.hidden;
    }

    private static Matrix4f move(Clip clip, double t) {
        float[] f = clip.track.at(t);
        float yaw = (float) Math.toRadians(-clip.yaw);
        // The track's frame is a half turn about Y from ours, so the X and Z positions and the X
        // and Z rotation angles are negated while Y stays. The outer yaw turns carry the whole
        // move into the bench's facing and back again.
        return new Matrix4f()
                .rotateY(yaw)
                .translate(-f[0], f[1], -f[2])
                .rotateY((float) Math.toRadians(f[4]))
                .rotateX((float) Math.toRadians(-f[3]))
                .rotateZ((float) Math.toRadians(-f[5]))
                .scale(f[6], f[7], f[8])
                .rotateY(-yaw);
    }

    /**
     * Draws the hidden model block at its animated pose, relative to {@code at}, and the
     * track's fire effects with it.
     */
    public static void render(AbstractModAllay allay, float partialTick, Vec3 at, PoseStack poseStack, AllayDraw buffers) {
        Clip clip = CLIPS.get(allay.getId());
        Level level = allay.level();
        if (clip == null || !clip.hidden || clip.now.isAir()) return;
        // Moves the pivot to the block's bottom centre, relative to at, and applies the clip's
        // move there.
        Matrix4f move = new Matrix4f()
                .translate((float) (clip.pos.getX() + 0.5 - at.x),
                        (float) (clip.pos.getY() - at.y),
                        (float) (clip.pos.getZ() + 0.5 - at.z))
                .mul(move(clip, clip.time(level, partialTick)))
                // the block model's origin is its corner, the move pivots on its bottom centre
                .translate(-0.5f, 0f, -0.5f);
        double t = clip.time(level, partialTick);
        // Show the block lit or unlit as the film has it.
        BlockState shown = clip.now;
        if (clip.track.lit != null && shown.hasProperty(BlockStateProperties.LIT)) {
            shown = shown.setValue(BlockStateProperties.LIT,
                    clip.track.lit[Math.min(clip.track.lit.length - 1, clip.track.frameAt(t))] > 0.5f);
        }
        poseStack.pushPose();
        poseStack.last().pose().mul(move);
        // The normal matrix of move, its inverse transpose, keeps lighting normals right under the
        // track's scaling.
        poseStack.last().normal().mul(new Matrix3f(move).normal());
        HarvestedCrops.drawBlock(shown, clip.pos, level, poseStack, buffers,
                net.minecraft.util.LightCoordsUtil.getLightCoords(level, clip.pos));
        poseStack.popPose();

        // The fire effects, in the bench's frame, while the track runs.
        if (clip.track.fx == null || t > clip.track.length) return;
        poseStack.pushPose();
        poseStack.translate(clip.pos.getX() + 0.5 - at.x, clip.pos.getY() - at.y, clip.pos.getZ() + 0.5 - at.z);
        poseStack.rotate(new Quaternionf().rotateY((float) Math.toRadians(-clip.yaw)));
        float[] row = clip.track.fx[Math.min(clip.track.fx.length - 1, clip.track.frameAt(t))];
        // After the fire first goes out, the embers are appended to the frame's cubes.
        if (clip.track.embers(clip.track.frameAt(t))) row = withEmbers(row, level.getGameTime() % 24000L + partialTick);
        drawFx(row, (float) Math.toRadians(-clip.yaw), poseStack, buffers,
                net.minecraft.util.LightCoordsUtil.getLightCoords(level, allay.blockPosition()));
        poseStack.popPose();
    }

    /** Floats per effect cube in a track's fx row. */
    private static final int FX_STRIDE = 14;
    /** Tiles side by side in the effect texture. */
    private static final int FX_TILES = 11;
    private static final Identifier FX_TEXTURE = AllayFolks.id("textures/entity/smelter_fx.png");

    /** Tiles below this count are drawn as these particle sprites, the rest as textured cubes. */
    private static final String[] FX_SPRITES = {
            "lava", "flame", "generic_5", "generic_3", "generic_6"};
    /**
     * RGB tints by sprite tile, in the order of FX_SPRITES.
     */
    private static final int[] FX_TINTS = {0xFFFFFF, 0xFFFFFF, 0x3A383A, 0xF4F4F4, 0x9A989A};
    /**
     * A sprite's width relative to its cube's longest edge: 16/10 = 1.6.
     */
    private static final float FX_SPRITE_SIZE = 16.0f / 10;

    private static void drawFx(float[] row, float yaw, PoseStack poseStack, AllayDraw buffers, int worldLight) {
        if (row.length == 0) return;
        drawSprites(row, yaw, poseStack, buffers, worldLight);
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityTranslucent(FX_TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        float[][] corner = new float[8][3];
        for (int c = 0; c + FX_STRIDE <= row.length; c += FX_STRIDE) {
            int tile = (int) row[c];
            // Tiles 0-4 are particles (drawSprites).
            if (tile < FX_SPRITES.length) continue;
            float px = row[c + 1];
            int light = tile >= 2 && tile <= 4 ? worldLight : LightTexture.FULL_BRIGHT;
            // Each tile is 1/FX_TILES of the texture's width, and a cube samples the top-left
            // px/16 of its tile. Tile 6 with px 8 gives u from 6/11 ≈ 0.545 to 6.5/11 ≈ 0.591 and
            // v from 0 to 0.5.
            float u0 = tile / (float) FX_TILES;
            float u1 = (tile + px / 16f) / (float) FX_TILES;
            float v1 = px / 16f;
            for (int k = 0; k < 8; k++) {
                for (int d = 0; d < 3; d++) {
                    // Corner k adds the first, second and third edge when bits 0, 1 and 2 are set,
                    // so corner 0 is the origin and corner 7 the far corner.
                    corner[k][d] = row[c + 2 + d]
                            + ((k & 1) != 0 ? row[c + 5 + d] : 0)
                            + ((k & 2) != 0 ? row[c + 8 + d] : 0)
                            + ((k & 4) != 0 ? row[c + 11 + d] : 0);
                }
            }
            for (int axis = 0; axis < 3; axis++) {
                // For each edge, its two faces are spanned by the other two edges. Side 0 starts
                // at the origin and side 1 is shifted by this edge. The normal is this edge's
                // direction, flipped on side 0.
                int bit = 1 << axis, a = 1 << ((axis + 1) % 3), b = 1 << ((axis + 2) % 3);
                float nx = row[c + 5 + axis * 3], ny = row[c + 6 + axis * 3], nz = row[c + 7 + axis * 3];
                // A zero-length edge has no direction: give its faces an upward normal.
                float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (len < 1e-5f) { nx = 0; ny = 1; nz = 0; len = 1; }
                for (int side = 0; side < 2; side++) {
                    int o = side == 0 ? 0 : bit;
                    float s = side == 0 ? -1 / len : 1 / len;
                    int[] quad = {o, o | a, o | a | b, o | b};
                    float[][] uv = {{u0, 0}, {u1, 0}, {u1, v1}, {u0, v1}};
                    for (int q = 0; q < 4; q++) {
                        float[] pt = corner[quad[q]];
                        vc.addVertex(pose, pt[0], pt[1], pt[2]).setColor(255, 255, 255, 255)
                                .setUv(uv[q][0], uv[q][1])
                                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                                .setLight(light)
                                .setNormal(pose, nx * s, ny * s, nz * s);
                    }
                }
            }
        }
    }

    /**
     * Draws the particle tiles as camera-facing sprites from the particle atlas, centred on
     * their cubes and sized by the cube's longest edge.
     */
    private static void drawSprites(float[] row, float yaw, PoseStack poseStack, AllayDraw buffers, int worldLight) {
        var atlas = Minecraft.getInstance().getAtlasManager()
                .getAtlasOrThrow(net.minecraft.data.AtlasIds.PARTICLES);
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityTranslucent(atlas.location()));
        // The pose stack already carries the bench's yaw turn. rotateY(-yaw) undoes it, so the
        // sprite takes the camera's rotation in world terms.
        Quaternionf face = new Quaternionf().rotateY(-yaw).mul(Minecraft.getInstance().gameRenderer.mainCamera().rotation());
        for (int c = 0; c + FX_STRIDE <= row.length; c += FX_STRIDE) {
            int tile = (int) row[c];
            if (tile >= FX_SPRITES.length) continue;
            float cx = row[c + 2] + (row[c + 5] + row[c + 8] + row[c + 11]) / 2;
            float cy = row[c + 3] + (row[c + 6] + row[c + 9] + row[c + 12]) / 2;
            float cz = row[c + 4] + (row[c + 7] + row[c + 10] + row[c + 13]) / 2;
            float size = 0;
            for (int e = 0; e < 3; e++) {
                float x = row[c + 5 + e * 3], y = row[c + 6 + e * 3], z = row[c + 7 + e * 3];
                size = Math.max(size, (float) Math.sqrt(x * x + y * y + z * z));
            }
            // The quad's side is 1.6 times the longest edge: an edge of 0.1 gives h 0.08 and a
            // sprite 0.16 across.
            float h = size * FX_SPRITE_SIZE / 2;
            if (h < 0.0001f) continue;
            var sprite = atlas.getSprite(Identifier.withDefaultNamespace(FX_SPRITES[tile]));
            int tint = FX_TINTS[tile];
            // Lava and flame sprites are full bright, while tiles 2 to 4 take the world light.
            int light = tile >= 2 ? worldLight : LightTexture.FULL_BRIGHT;
            poseStack.pushPose();
            poseStack.translate(cx, cy, cz);
            poseStack.rotate(face);
            PoseStack.Pose pose = poseStack.last();
            // U runs from U1 on the left to U0 on the right.
            float[][] quad = {{-h, -h, sprite.getU1(), sprite.getV1()}, {h, -h, sprite.getU0(), sprite.getV1()},
                    {h, h, sprite.getU0(), sprite.getV0()}, {-h, h, sprite.getU1(), sprite.getV0()}};
            for (float[] q : quad) {
                vc.addVertex(pose, q[0], q[1], 0).setColor(tint >> 16 & 255, tint >> 8 & 255, tint & 255, 255)
                        .setUv(q[2], q[3])
                        .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose, 0, 0, 1);
            }
            poseStack.popPose();
        }
    }

    @Nullable
    private static Clip chestClip(BlockPos pos) {
        for (Clip clip : CLIPS.values()) {
            // Only chest clips match. If two cover the same block, map order picks one.
            if (!clip.drawnHere && clip.covers(pos)) return clip;
        }
        return null;
    }

    /**
     * The lid openness of a chest we are animating, from the track's lid angle; otherwise
     * the renderer's own value.
     */
    public static float openness(BlockPos pos, float partialTick, float original) {
        // The isEmpty check skips the scan when nothing is playing.
        Clip clip = CLIPS.isEmpty() ? null : chestClip(pos);
        Level level = Minecraft.getInstance().level;
        if (clip == null || clip.track.lid == null || level == null) return original;
        // The lid track holds an angle in degrees, so 90 is fully open, and it is clamped to 0..1.
        // For example, 78.75 degrees gives a = 0.875 and 1 - cbrt(0.125) = 0.5, which 1 - (1 -
        // 0.5)^3 turns back into 0.875.
        float a = Math.max(0f, Math.min(1f, clip.track.lidAt(clip.time(level, partialTick)) / 90f));
        return 1f - (float) Math.cbrt(1f - a); // undoes the chest renderer's cubic easing
    }

    /**
     * Applies the clip's move to a chest being animated, pivoting on the clip's block so
     * both halves of a double chest move together.
     */
    public static void squashChest(BlockPos pos, float partialTick, PoseStack poseStack) {
        Clip clip = CLIPS.isEmpty() ? null : chestClip(pos);
        Level level = Minecraft.getInstance().level;
        if (clip == null || level == null) return;
        // Offsets from this block to the clip block's bottom centre, so the far half of a double
        // chest turns about the same pivot as the near one.
        float ox = clip.pos.getX() - pos.getX() + 0.5f;
        float oz = clip.pos.getZ() - pos.getZ() + 0.5f;
        poseStack.translate(ox, clip.pos.getY() - pos.getY(), oz);
        poseStack.last().pose().mul(move(clip, clip.time(level, partialTick)));
        // Undoes the pivot offset after the move.
        poseStack.translate(-ox, -(clip.pos.getY() - pos.getY()), -oz);
    }
}
