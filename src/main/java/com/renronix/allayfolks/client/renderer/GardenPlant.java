package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The client half of gardening. While an allay tends a plant, the plant's real blocks are
 * hidden on the client and drawn here instead, posed procedurally for the current cue, then
 * put back when the scene ends.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class GardenPlant {
    private GardenPlant() {}

    /** Seconds into garden_water_start at which the two pats land. */
    private static final double[] PATS = {1.66, 1.84};
    /** How far each pat squashes the plant, in vertical scale. */
    private static final double[] PAT_AMOUNTS = {0.20, 0.24};
    /** Seconds into the sneeze at which the plant is blown back. */
    private static final double BLOW = 1.7;
    /** Seconds into each bloom cue at which the plant shoots up. */
    private static final double BLOOM_GROW = 0.12;
    /**
     * Seconds into the bonk cue at which the plant shoots up.
     */
    private static final double BONK_GROW = 0.1;
    /** Beats of the bonk cue: the peak of the shoot, the top of the hold, and the bonk itself. */
    private static final double BONK_BONK = 0.24;
    private static final double BONK_TOP = 1.16;
    private static final double BONK_SIT = 1.30;
    /** Cue lengths in seconds; cues not listed play until the job ends. */
    private static final Map<String, Double> LENGTHS = Map.of(
            "garden_water_end", 1.20,
            "garden_water_sneeze", 2.60,
            "garden_bloom", 1.6,
            "garden_bloom_bonk", 3.2);

    /** Seconds the plant takes to droop at the start of watering. */
    private static final double DROOP_IN = 0.4;
    /** Seconds over which sway and pitch fade out at the end of a timed cue. */
    private static final double SETTLE = 0.3;
    /** Ticks after which a scene ends whatever the allay is doing. */
    private static final int GIVE_UP_TICKS = 400;

    /**
     * One scene per allay, keyed by entity id.
     */
    private static final Map<Integer, Scene> SCENES = new HashMap<>();

    /** The level the running scenes took their blocks from. */
    private static Level sceneLevel;

    private static final class Scene {
        final BlockPos pos;
        final float yaw;
        /** The plant's block states, bottom first; two for a tall plant. */
        final BlockState[] now;
        /** Whether each block is currently hidden in the world and drawn by this scene. */
        final boolean[] hidden;
        /** The cue currently playing. */
        String anim;
        /** Game tick the current cue started. */
        long start;
        /** Game tick the scene began. */
        final long began;

        Scene(BlockPos pos, float yaw, BlockState[] now, long began) {
            this.pos = pos;
            this.yaw = yaw;
            this.now = now;
            this.hidden = new boolean[now.length];
            this.began = began;
        }

        /** Animation seconds since the cue started, at the job's pace. */
        double time(Level level, float partialTick) {
            // Game ticks plus the partial tick, converted to animation seconds.
            return JobPace.animSeconds((level.getGameTime() - start) + partialTick);
        }
    }

    // ── starting ──

    public static void start(int allayId, BlockPos pos, String anim, float yaw) {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (level != sceneLevel) {
            SCENES.clear();
            sceneLevel = level;
        }
        Scene scene = SCENES.get(allayId);
        if (scene != null && !scene.pos.equals(pos)) {
            // The allay moved on to another plant: hand the old one back first.
            end(level, scene);
            SCENES.remove(allayId);
            scene = null;
        }
        if (scene == null) {
            BlockState stem = level.getBlockState(pos);
            // Nothing to tend: no scene is made, so playing stays false.
            if (stem.isAir()) {
                return;
            }
            BlockState above = level.getBlockState(pos.above());
            // Only one block above is checked, so a scene holds at most two blocks.
            BlockState[] now = above.getBlock() == stem.getBlock()
                    ? new BlockState[]{stem, above} : new BlockState[]{stem};
            scene = new Scene(pos.immutable(), yaw, now, level.getGameTime());
            // Hide the real blocks; the scene draws them instead.
            for (int i = 0; i < now.length; i++) {
                // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so hiding one half does not
                // make the other half or the neighbours react.
                level.setBlock(pos.above(i), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                scene.hidden[i] = true;
            }
            SCENES.put(allayId, scene);
        }
        scene.anim = anim;
        // Every call restarts the cue clock, even for the plant already being tended.
        scene.start = level.getGameTime();
    }

    /**
     * Puts every hidden block back, unless something else has taken its place in the meantime.
     */
    private static void end(Level level, Scene scene) {
        for (int i = 0; i < scene.now.length; i++) {
            BlockPos at = scene.pos.above(i);
            // Restore only if the spot is still air and there is a real state to put back; a block
            // the server placed in the meantime is left alone.
            if (scene.hidden[i] && level.getBlockState(at).isAir() && !scene.now[i].isAir()) {
                level.setBlock(at, scene.now[i], Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
            scene.hidden[i] = false;
        }
    }

    // ── running it ──

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            // With no level there is no world to restore into, so scenes are dropped without
            // restoring them.
            SCENES.clear();
            sceneLevel = null;
            return;
        }
        // Scenes from a level that has been replaced cannot be put back, so they are dropped.
        if (level != sceneLevel) {
            SCENES.clear();
            sceneLevel = level;
        }
        for (var iter = SCENES.entrySet().iterator(); iter.hasNext(); ) {
            var entry = iter.next();
            Scene scene = entry.getValue();
            Entity entity = level.getEntity(entry.getKey());
            Double length = LENGTHS.get(scene.anim);
            // Any failed check ends the scene and restores the blocks. The cue length is tested
            // with no partial tick, against whole game ticks.
            boolean still = entity instanceof AbstractModAllay allay
                    && !entity.isRemoved() && allay.isGardening()
                    && level.getGameTime() - scene.began <= GIVE_UP_TICKS
                    // Cues without a length play until the job ends them.
                    && (length == null || scene.time(level, 0) < length);
            if (!still) {
                end(level, scene);
                iter.remove();
                continue;
            }
            // If the server changed a hidden block, adopt what is really there.
            for (int i = 0; i < scene.now.length; i++) {
                BlockPos at = scene.pos.above(i);
                BlockState real = level.getBlockState(at);
                // Same block means the server only resent or advanced the plant, so take the new
                // state and hide it again. A different block is kept in the world and no longer
                // drawn here.
                if (scene.hidden[i] && !real.isAir()) {
                    if (real.getBlock() != scene.now[i].getBlock()) {
                        scene.hidden[i] = false;
                        scene.now[i] = real;
                    } else {
                        scene.now[i] = real;
                        level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
    }

    // ── the fiddle ──

    /** Smoothstep of {@code u}, clamped to [0, 1]. */
    private static double smooth(double u) {
        u = Math.max(0, Math.min(1, u));
        // Smoothstep examples: u = 0.5 gives 0.5 and u = 0.25 gives 0.15625.
        return u * u * (3 - 2 * u);
    }

    /** Samples {time, value} points at {@code t}, easing between neighbours and holding at the ends. */
    private static double curve(double[][] points, double t) {
        if (t <= points[0][0]) {
            return points[0][1];
        }
        for (int i = 1; i < points.length; i++) {
            if (t <= points[i][0]) {
                double[] a = points[i - 1];
                double[] b = points[i];
                // Points must be in ascending time order. For example, between {1.20, 0.7} and
                // {1.36, 1.0} at t = 1.28, smooth(0.5) = 0.5 gives 0.85.
                return a[1] + (b[1] - a[1]) * smooth((t - a[0]) / (b[0] - a[0]));
            }
        }
        return points[points.length - 1][1];
    }

    /**
     * The plant's pose after {@code t} seconds of {@code anim}: pitch and roll in degrees, then
     * horizontal and vertical scale.
     */
    static double[] pose(String anim, double t) {
        double droop = 0, sway = 0, sy = 1, sx = 1, pitch = 0;
        switch (anim) {
            case "garden_water_start" -> {
                // Droop eases in. At t = 0.2, smooth(0.5) = 0.5 times 0.7 gives 0.35.
                droop = curve(START_DROOP, t) * smooth(t / DROOP_IN);
                for (int i = 0; i < PATS.length; i++) {
                    if (t >= PATS[i]) {
                        // At the moment of the pat, k equals the amount, so height drops by 0.20
                        // and width grows by 0.10. It rings three times a second and halves in
                        // about 0.1 s.
                        double k = PAT_AMOUNTS[i] * Math.exp(-7 * (t - PATS[i]))
                                * Math.cos(6 * Math.PI * (t - PATS[i]));
                        sy -= k;
                        sx += k * 0.5;
                    }
                }
            }
            case "garden_water" -> {
                // Springs back up from the droop, then sways.
                double u = t - 0.10;
                // Starts at full droop, matching the end of garden_water_start. It springs at 1.1
                // Hz and overshoots no lower than -0.2.
                droop = u < 0 ? 1 : Math.max(-0.2, Math.exp(-4.2 * u) * Math.cos(1.1 * 2.0 * Math.PI * u));
                // Sway of 5 degrees with a 2 s period, fading in over 0.8 s.
                sway = 5.0 * Math.sin((2 * Math.PI * t) / 2 - 0.6) * Math.min(1, t / 0.8);
            }
            default -> {
                // Leftover sway dies away.
                sway = 5.0 * Math.sin((2 * Math.PI * t) / 2 - 0.6) * Math.exp(-1.2 * t);
                if (anim.equals("garden_water_sneeze")) {
                    pitch += ring(t, BLOW, -34, 2.2, 3.2);
                }
                double[][] shoot = anim.equals("garden_bloom") ? BLOOM_SHOOT
                        : anim.equals("garden_bloom_bonk") ? BONK_SHOOT : null;
                double at = anim.equals("garden_bloom") ? BLOOM_GROW : BONK_GROW;
                if (shoot != null && t >= at) {
                    double u = t - at;
                    double g = curve(shoot, u);
                    // The bonk lands 1.2 s after the shoot begins. The dent reaches full depth
                    // within 0.06 s and is cut off after 0.5 s.
                    double sit = BONK_SIT - at;
                    if (anim.equals("garden_bloom_bonk") && u >= sit && u < sit + 0.5) {
                        // The bonk: a quick dent that springs back.
                        g -= 0.25 * Math.exp(-8 * (u - sit))
                                * Math.sin(Math.PI * Math.min(1, (u - sit) / 0.06));
                    }
                    sy *= g;
                    // Width follows 15% of the height change, so g = 1.7 gives sx = 1.105.
                    sx *= 1 + 0.15 * (g - 1);
                }
                Double length = LENGTHS.get(anim);
                if (length != null) {
                    // Fade over the last SETTLE seconds. For the sneeze (2.6 s), t = 2.45 gives
                    // smooth(0.5) = 0.5.
                    double fade = smooth((length - t) / SETTLE);
                    sway *= fade;
                    pitch *= fade;
                }
            }
        }
        // Full droop lowers the height by 0.28 and adds 8 degrees of pitch and 14 of roll.
        sy -= 0.28 * droop;
        return new double[]{8.0 * droop + pitch, 14.0 * droop + sway, sx, sy};
    }

    /** A decaying sine wave starting at {@code at}. */
    private static double ring(double t, double at, double amp, double freq, double decay) {
        double u = t - at;
        return u < 0 ? 0 : amp * Math.exp(-decay * u) * Math.sin(2 * Math.PI * freq * u);
    }

    private static final double[][] START_DROOP = {{0, 0.7}, {1.20, 0.7}, {1.36, 1.0}, {9.00, 1.0}};
    private static final double[][] BLOOM_SHOOT = {{0.00, 0.4}, {0.12, 1.25}, {0.30, 0.9}, {0.50, 1.05}, {0.80, 1.0}};
    /**
     * Times are seconds after BONK_GROW. The first peak lands at cue time BONK_BONK and the hold
     * ends at BONK_TOP.
     */
    private static final double[][] BONK_SHOOT = {{0, 0.6}, {BONK_BONK - BONK_GROW, 1.7}, {0.30, 2.1},
            {BONK_TOP - BONK_GROW, 2.0}, {1.20, 1.8}, {2.50, 1.8}, {3.00, 1.0}};

    public static boolean playing(AbstractModAllay allay) {
        return SCENES.containsKey(allay.getId());
    }

    public static void render(AbstractModAllay allay, float partialTick, Vec3 at, PoseStack poseStack,
            AllayDraw buffers) {
        Scene scene = SCENES.get(allay.getId());
        Level level = allay.level();
        if (scene == null || scene.anim == null) {
            return;
        }
        double t = scene.time(level, partialTick);
        Double length = LENGTHS.get(scene.anim);
        if (length != null) {
            // Hold the last frame of a timed cue until the tick handler ends the scene.
            t = Math.min(t, length);
        }
        double[] p = pose(scene.anim, t);
        // Pose around the plant's base, in the allay's own facing.
        float yaw = (float) Math.toRadians(-scene.yaw);
        // Pivot at the base centre, relative to the render origin. Pitch, roll and scale are
        // applied in the allay's facing and then turned back, so the block keeps its world
        // orientation.
        Matrix4f move = new Matrix4f()
                .translate((float) (scene.pos.getX() + 0.5 - at.x), (float) (scene.pos.getY() - at.y),
                        (float) (scene.pos.getZ() + 0.5 - at.z))
                .rotateY(yaw)
                .rotateX((float) Math.toRadians(p[0]))
                .rotateZ((float) Math.toRadians(p[1]))
                .scale((float) p[2], (float) p[3], (float) p[2])
                .rotateY(-yaw)
                .translate(-0.5F, 0.0F, -0.5F);
        for (int i = 0; i < scene.now.length; i++) {
            if (scene.hidden[i] && !scene.now[i].isAir()) {
                BlockPos pos = scene.pos.above(i);
                poseStack.pushPose();
                poseStack.last().pose().mul(move);
                // Carry the rotation and scale into the normal matrix so shading follows the pose.
                poseStack.last().normal().mul(new Matrix3f(move).normal());
                // The top block is raised inside the posed space, so it bends and squashes with
                // the stem.
                poseStack.translate(0.0F, i, 0.0F);
                HarvestedCrops.drawBlock(scene.now[i], pos, level, poseStack, buffers,
                        LightCoordsUtil.getLightCoords(level, pos));
                poseStack.popPose();
            }
        }
    }
}
