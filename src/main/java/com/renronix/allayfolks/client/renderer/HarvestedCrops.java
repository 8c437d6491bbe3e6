/*
 * Plays client-only animations for allays doing farm work: a crop drawn bent while it is tugged, a
 * crop popped from the ground or cut and tossed into the hands, and a seed planted before its
 * seedling sprouts. Each kind lives in its own map keyed by allay entity id. start and planting
 * create entries, onClientTick retires bent crops, and render, called per allay per frame,
 * advances and draws all three and drops entries whose time has run out. Ages are counted in game
 * ticks from a recorded start and turned into seconds through JobPace. While a crop is drawn bent,
 * its real block is set to air on the client, and putBack later restores it.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.FarmerJob;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class HarvestedCrops {

    private HarvestedCrops() {}

    /**
     * Downward acceleration in blocks per second squared used by simulate. CROP_DAMPING is a decay
     * rate per second, so each 1/120 s step keeps exp(-3/120) of the velocity, about 0.975.
     */
    private static final double CROP_GRAVITY = 16.0;

    private static final double CROP_DAMPING = 3.0;

    /**
     * Indexed by finish. POP_HUG is the second at which the popped crop starts shrinking into the
     * hands, and POP_HELD is the scale it eases to while held. For finish 1 the crop goes from
     * full size to 0.45 between 0.06 and 0.36 s, starts shrinking at 0.72 s and is gone at 0.92 s.
     */
    private static final double[] POP_HUG = {0.52, 0.72, 1.16, 1.5};
    private static final double[] POP_HELD = {1.0, 0.45, 0.5, 0.55};

    /**
     * Only finish 1 has a window, from 0.06 to 0.64 s. Inside it the crop's direction is blended
     * toward the hands' turn, and each edge eases over POP_LOCK_EASE seconds.
     */
    private static final double[][] POP_LOCK = {null, {0.06000000000000005, 0.6400000000000001}, null, null};

    static final double POP_LOCK_EASE = 0.08;

    private static final double POP_HOLD_SHRINK = 0.3;

    private static final double POP_SHRINK = 0.2;

    /**
     * Stiffness and damping of the spring that pulls the crop's base back to within grab length of
     * the hands. For example, 0.1 blocks of stretch gives 90 blocks/s² before damping.
     */
    private static final double POP_SPRING = 900.0;

    private static final double POP_SPRING_DAMPING = 48.0;
    private static final double STEP = 1.0 / 120.0;

    /**
     * Toss path per second of age: 1.5 blocks to the allay's left, 0.6 forward, and a height of
     * 4.6t minus 8t², which peaks near 0.29 s. After CUT_FLY the crop is blended into the left
     * hand over CUT_CATCH, ending at 0.58 s, while it turns through up to CUT_TURN degrees.
     */
    private static final double CUT_LEFT = 1.5;
    private static final double CUT_UP = 4.6;
    private static final double CUT_FORWARD = 0.6;
    private static final double CUT_FLY = 0.28;

    private static final double CUT_CATCH = 0.30;
    private static final double CUT_TURN = 330.0;

    /**
     * The scale reached by the end of the toss, which then shrinks to CUT_SHRINK_TO during the
     * catch.
     */
    private static final double CUT_FLY_SIZE = 0.55;

    private static final double CUT_SHRINK_TO = 0.0;

    /**
     * hidesLoad reports a cut as hidden until this age. LONGEST caps the age of every flight in
     * seconds.
     */
    private static final double CUT_SHEAF = 0.49;
    private static final double LONGEST = 2.5;

    /**
     * Planting timeline in seconds. The hole is placed at PLANT_DIG, and the seed shows in the
     * right hand from PLANT_SEED. It falls from PLANT_DROP, lands at PLANT_LAND and shrinks away
     * by PLANT_COVERED.
     */
    private static final double PLANT_DIG = 0.40;

    private static final double PLANT_SEED = 0.84;

    private static final double PLANT_DROP = 1.18;

    private static final double PLANT_LAND = 1.28;

    private static final double PLANT_COVERED = 1.52;

    /**
     * The second the sprout starts, per finish. The sprout grows over SPROUT_POP, and the planting
     * ends SPROUT_LONGEST later, for example at 3.26 s for finish 0.
     */
    private static final double[] SPROUT_AT = {2.66, 2.58, 2.58};

    private static final double SPROUT_POP = 0.22;

    private static final double SPROUT_LONGEST = 0.6;

    private static final double SEED_SIZE = 0.5;

    /**
     * Keyed by allay entity id, so each allay holds at most one planting, one flight and one bent
     * crop, and a new entry replaces the old one.
     */
    private static final Map<Integer, Planting> PLANTINGS = new HashMap<>();

    private static final Map<Integer, Flight> FLIGHTS = new HashMap<>();

    private static final Map<Integer, BentCrop> BENT = new HashMap<>();

    /** The level the bent crops were hidden in. */
    @Nullable private static Level bentLevel;

    /**
     * Ticks a bent crop may go without its allay tugging before it is put back, which is three
     * seconds at 20 ticks per second.
     */
    private static final int BENT_GIVE_UP = 60;

    /**
     * One crop being cut or pulled. grab is the crop's length from its base to the hold point. The
     * mutable fields are filled and updated during rendering.
     */
    private static final class Flight {
        final BlockPos pos;
        final BlockState state;
        final boolean cut;
        final double grab;
        final int finish;
        final long start;

        @Nullable Matrix3f lockFrom;
        @Nullable Vec3 left;
        @Nullable Vec3 forward;
        Vec3 base;
        Vec3 velocity = Vec3.ZERO;
        double simulated;
        @Nullable Vec3 lastHold;
        @Nullable BentCrop bent;

        Flight(BlockPos pos, BlockState state, boolean cut, double grab, int finish, long start) {
            this.pos = pos;
            this.state = state;
            this.cut = cut;
            this.grab = grab;
            // Clamped so finish always indexes POP_HUG, POP_HELD and POP_LOCK.
            this.finish = Mth.clamp(finish, 0, POP_HUG.length - 1);
            this.start = start;
            this.base = Vec3.atBottomCenterOf(pos);
        }

        /**
         * The age in seconds at which the flight is removed: 0.58 for a cut, or POP_HUG plus 0.2
         * for a pull.
         */
        double end() {
            return cut ? CUT_FLY + CUT_CATCH : POP_HUG[finish] + POP_SHRINK;
        }

        double seconds(double ticksSince) {
            // Only a pull with finish 1 runs at JobPace.FULL. Every other flight uses the farmer
            // pace.
            JobPace.Pace at = (cut || finish != 1) ? JobPace.FARMER : JobPace.FULL;
            return at.seconds(ticksSince);
        }

        /**
         * Scale at age t. It eases from 1 to POP_HELD between 0.06 and 0.36 s, then falls linearly
         * to 0 over POP_SHRINK starting at POP_HUG.
         */
        double size(double t) {
            double bloom = smooth((t - 0.06) / 0.30);
            double uncut = 1.0 + (POP_HELD[finish] - 1.0) * bloom;
            double grow = Mth.clamp(1.0 - (t - POP_HUG[finish]) / POP_SHRINK, 0.0, 1.0);
            return uncut * grow;
        }
    }

    private static final class Planting {
        final BlockPos pos;
        final BlockState seedling;
        final ItemStack seed;
        final int finish;
        final long start;
        @Nullable Vec3 hole;
        @Nullable Vec3 drop;

        Planting(BlockPos pos, BlockState seedling, int finish, long start) {
            this.pos = pos;
            this.seedling = seedling;
            // An air seedling leaves the seed empty, so renderPlanting draws neither a seed nor a
            // sprout.
            this.seed = seedling.isAir() ? ItemStack.EMPTY : new ItemStack(seedling.getBlock());
            // Clamped so finish always indexes SPROUT_AT.
            this.finish = Mth.clamp(finish, 0, SPROUT_AT.length - 1);
            this.start = start;
        }

        double end() {
            return SPROUT_AT[finish] + SPROUT_LONGEST;
        }
    }

    public static void start(int allay, BlockPos pos, BlockState state, boolean cut, float grab, int finish) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || state.isAir()) return;
        // Bent crops from a level that has been replaced cannot be put back, so they are dropped.
        if (level != bentLevel) {
            BENT.clear();
            bentLevel = level;
        }
        long now = level.getGameTime();
        // Removes flights past the age cap, which is converted to ticks with the farmer pace, and
        // any flight whose start lies after the current game time.
        FLIGHTS.values().removeIf(f -> now - f.start > LONGEST * 20.0 * JobPace.FARMER.slow || now < f.start);
        // grab is floored at 0.05 so the crop never has zero length in the spring and size maths.
        Flight flight = new Flight(pos, state, cut, Math.max(0.05, grab), finish, now);

        // A crop that was being tugged at this spot becomes the popped crop; any other one goes back.
        BentCrop bent = BENT.remove(allay);
        // Clearing hidden before the hand-over keeps putBack from restoring the block the crop is
        // being pulled out of.
        if (bent != null && !cut && bent.pos.equals(pos)) {
            bent.hidden = false;
            flight.bent = bent;
        } else if (bent != null) {
            putBack(level, bent);
        }
        FLIGHTS.put(allay, flight);
    }

    // Restores a crop block that was hidden while it was drawn bent.
    private static void putBack(Level level, BentCrop bent) {
        if (bent.hidden && level.getBlockState(bent.pos).isAir()) {
            // Uses the same flags as when the block was hidden.
            level.setBlock(bent.pos, bent.state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        bent.hidden = false;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            BENT.clear();
            bentLevel = null;
            return;
        }
        // Bent crops from a level that has been replaced cannot be put back, so they are dropped.
        if (level != bentLevel) {
            BENT.clear();
            bentLevel = level;
        }
        Iterator<Map.Entry<Integer, BentCrop>> it = BENT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, BentCrop> entry = it.next();
            BentCrop bent = entry.getValue();
            Entity entity = level.getEntity(entry.getKey());
            boolean tugging = entity instanceof AbstractModAllay allay
                    && allay.getFarmWork() == FarmerJob.Work.TUG;
            // idle restarts at 0 on each tick the allay tugs. The entry stays while idle is at
            // most 60 and the entity exists and is not removed; at idle 61 the crop is put back.
            bent.idle = tugging ? 0 : bent.idle + 1;
            if (bent.idle <= BENT_GIVE_UP && entity != null && !entity.isRemoved()) continue;
            putBack(level, bent);
            it.remove();
        }
    }

    public static void planting(int allay, BlockPos pos, BlockState seedling, int finish) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        // Uses the same stale-entry rule as start, but with each planting's own end.
        PLANTINGS.values().removeIf(planting -> now - planting.start
                > planting.end() * 20.0 * JobPace.FARMER.slow || now < planting.start);
        PLANTINGS.put(allay, new Planting(pos, seedling, finish, now));
    }

    private static double age(Flight flight, AbstractModAllay allay, float partialTick) {
        // Includes partialTick so the age moves smoothly between ticks.
        return flight.seconds(allay.level().getGameTime() - flight.start + partialTick);
    }

    private static @Nullable Flight flightOf(AbstractModAllay allay, float partialTick) {
        Flight flight = FLIGHTS.get(allay.getId());
        // A flight is discarded once it is older than LONGEST or its allay is removed.
        if (flight != null && (allay.isRemoved() || age(flight, allay, partialTick) > LONGEST)) {
            FLIGHTS.remove(allay.getId());
            return null;
        }
        return flight;
    }

    /**
     * True while any of the three maps holds an entry for the allay, or while it is tugging.
     */
    static boolean flying(AbstractModAllay allay) {
        return FLIGHTS.containsKey(allay.getId()) || PLANTINGS.containsKey(allay.getId())
                || BENT.containsKey(allay.getId())
                || allay.getFarmWork() == FarmerJob.Work.TUG;
    }

    private static void renderTug(AbstractModAllay allay, float partialTick, Vec3 at, Vec3 hold,
            PoseStack poseStack, AllayDraw buffers) {
        Level level = allay.level();
        BentCrop bent = BENT.get(allay.getId());
        if (bent == null) {
            // A bent crop starts only while tugging with no flight running. It uses the block at
            // the allay's position, and only if that block is drawn as a model, has no collision
            // and no fluid.
            if (allay.getFarmWork() != FarmerJob.Work.TUG
                    || FLIGHTS.containsKey(allay.getId())) return;
            BlockPos pos = BlockPos.containing(allay.position());
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.getRenderShape() != RenderShape.MODEL
                    || !state.getCollisionShape(level, pos).isEmpty()
                    || !state.getFluidState().isEmpty()) return;
            double grab = FarmerJob.pullGrab(FarmerJob.plantTop(level, pos, state));
            bent = new BentCrop(pos, state, grab);
            // holdFrom is seeded with the allay's interpolated position.
            bent.holdFrom(allay.getPosition(partialTick));
            BENT.put(allay.getId(), bent);
            // The real block is hidden on the client while the bent copy is drawn.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            bent.hidden = true;
        }

        BlockState now = level.getBlockState(bent.pos);
        // A block back at the spot was set by the level. A different state ends the bent crop
        // without restoring, because hidden is cleared first; the same state is hidden again.
        if (bent.hidden && !now.isAir()) {
            if (now != bent.state) {
                bent.hidden = false;
                BENT.remove(allay.getId());
                return;
            }
            level.setBlock(bent.pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
        // The time passed to step is game time plus partialTick, in seconds.
        bent.step(hold, (level.getGameTime() + (double) partialTick) / 20.0, true, 0.0, null, null);
        // If drawing fails, the block is restored and the entry dropped.
        if (!bent.draw(level, at, 1.0, poseStack, buffers)) {
            putBack(level, bent);
            BENT.remove(allay.getId());
        }
    }

    /**
     * True while a planting's age lies between 0 and its end, or while a flight is younger than
     * CUT_SHEAF for a cut or POP_HUG plus 0.12 for a pull. Ages here are in whole ticks, with no
     * partialTick.
     */
    public static boolean hidesLoad(AbstractModAllay allay) {

        if (FarmProps.hidesLoad(allay)) return true;
        Planting planting = PLANTINGS.get(allay.getId());
        if (planting != null) {
            double p = JobPace.FARMER.seconds(allay.level().getGameTime() - planting.start);
            if (p >= 0.0 && p < planting.end()) return true;
        }
        Flight flight = FLIGHTS.get(allay.getId());
        if (flight == null) return false;
        double t = flight.seconds(allay.level().getGameTime() - flight.start);
        return t < (flight.cut ? CUT_SHEAF : POP_HUG[flight.finish] + 0.12);
    }

    /**
     * Smoothstep on u clamped to 0..1. It gives 0, 0.5 and 1 at u = 0, 0.5 and 1, and is flat at
     * both ends.
     */
    private static double smooth(double u) {
        u = Mth.clamp(u, 0.0, 1.0);
        return u * u * (3.0 - 2.0 * u);
    }

    /**
     * Draws one allay's animations relative to at. right and left are the hand positions, and turn
     * is the hands' rotation. Planting needs only the right hand, while tug and flights need both
     * hands and hold at their midpoint.
     */
    static void render(AbstractModAllay allay, float partialTick, Vec3 at,
            @Nullable Vec3 right, @Nullable Vec3 left, @Nullable Matrix3f turn,
            PoseStack poseStack, AllayDraw buffers) {
        renderPlanting(allay, partialTick, at, right, poseStack, buffers);
        if (right != null && left != null) {
            renderTug(allay, partialTick, at, right.add(left).scale(0.5), poseStack, buffers);
        }
        Flight flight = flightOf(allay, partialTick);
        if (flight == null || right == null || left == null) return;
        double t = age(flight, allay, partialTick);
        if (t >= flight.end()) {
            FLIGHTS.remove(allay.getId());
            return;
        }

        Vec3 up;
        double size;
        Vec3 base;
        if (flight.cut) {
            // A cut crop is tossed to the side, tumbles and shrinks into the left hand.
            if (flight.left == null) {
                // The toss directions are taken from body yaw once, on the first frame, so the
                // path does not swing with the allay. forward is the facing direction and left is
                // 90 degrees from it.
                float yaw = Mth.rotLerp(partialTick, allay.yBodyRotO, allay.yBodyRot) * Mth.DEG_TO_RAD;
                flight.forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
                flight.left = new Vec3(Mth.cos(yaw), 0.0, Mth.sin(yaw));
            }
            double height = flight.grab;
            // The toss starts at the crop's middle, half its height above the block bottom.
            Vec3 start = Vec3.atBottomCenterOf(flight.pos).add(0.0, height * 0.5, 0.0);
            Vec3 fly = start.add(flight.left.scale(CUT_LEFT * t))
                    .add(0.0, CUT_UP * t - 8.0 * t * t, 0.0)
                    .add(flight.forward.scale(CUT_FORWARD * t));
            Vec3 mid = fly.lerp(left, smooth((t - CUT_FLY) / CUT_CATCH));

            double u = Math.min(1.0, t / (CUT_FLY + CUT_CATCH));
            // A blend of ease-out and smoothstep makes the tumble fast early on. At u = 0.5 it is
            // 330 × (0.45 + 0.2) = 214.5 degrees.
            double tip = Math.toRadians(CUT_TURN * (u * (2.0 - u) * 0.6 + smooth(u) * 0.4));

            // up tilts away from the left direction as tip grows.
            up = new Vec3(0.0, Math.cos(tip), 0.0).subtract(flight.left.scale(Math.sin(tip)));
            size = 1.0 + (CUT_FLY_SIZE - 1.0) * smooth(t / CUT_FLY);
            size += (CUT_SHRINK_TO - size) * smooth((t - CUT_FLY) / CUT_CATCH);
            // Stepping back half the scaled height keeps mid at the crop's centre.
            base = mid.subtract(up.scale(height * 0.5 * size));
        } else {
            // A pulled crop hangs from the hands on a spring.
            if (flight.bent != null) {
                Vec3 hold = right.add(left).scale(0.5);
                Level level = allay.level();
                // A pulled bent crop keeps its own motion through step, with the lock window and
                // turn. It is drawn at the flight's size, and a failed draw ends the flight.
                flight.bent.step(hold, (level.getGameTime() + (double) partialTick) / 20.0,
                        false, t, POP_LOCK[flight.finish], turn);

                double s = flight.size(t);
                if (s > 0.01 && !flight.bent.draw(level, at, s, poseStack, buffers)) {
                    FLIGHTS.remove(allay.getId());
                }
                return;
            }
            Vec3 hold = right.add(left).scale(0.5);
            simulate(flight, hold, t);
            // up points from the simulated base to the hands.
            up = hold.subtract(flight.base).normalize();

            double[] lock = POP_LOCK[flight.finish];
            if (lock != null && turn != null) {
                // w is 0 outside the window and 1 inside it once eased in. For example, at t =
                // 0.10 with the window starting at 0.06, w = smooth(0.5) = 0.5.
                double w = smooth((t - lock[0]) / POP_LOCK_EASE)
                        * (1.0 - smooth((t - lock[1]) / POP_LOCK_EASE));
                if (w > 0.0) {
                    if (flight.lockFrom == null) {
                        // Captured once, on the first frame with w above 0.
                        flight.lockFrom = new Matrix3f(turn);
                    }
                    // Keeps the crop turning along with the hands since the lock began.
                    Vector3f straight = new Matrix3f(flight.lockFrom).transpose()
                            .transform(new Vector3f(0, 1, 0));
                    turn.transform(straight);
                    up = up.lerp(new Vec3(straight.x(), straight.y(), straight.z()), w).normalize();

                    // The base is moved onto the blended direction and the velocity is cut by w,
                    // so the spring resumes from the locked pose instead of springing back.
                    flight.base = hold.subtract(up.scale(flight.grab * flight.size(t)));
                    flight.velocity = flight.velocity.scale(1.0 - w);
                }
            }
            size = flight.size(t);
            base = hold.subtract(up.scale(flight.grab * size));
        }
        if (size <= 0.01) return;

        Level level = allay.level();
        // Light is sampled 0.4 of the scaled length along up from the base.
        int light = LightCoordsUtil.getLightCoords(level, BlockPos.containing(base.add(up.scale(0.4 * size))));
        poseStack.pushPose();

        // The model's +Y is pointed along up and scaled, and the -0.5 shift puts the block's
        // bottom centre on base.
        poseStack.translate(base.x - at.x, base.y - at.y, base.z - at.z);
        poseStack.rotate(new Quaternionf().rotationTo(0f, 1f, 0f,
                (float) up.x, (float) up.y, (float) up.z));
        poseStack.scale((float) size, (float) size, (float) size);
        poseStack.translate(-0.5, 0.0, -0.5);
        if (!drawBlock(flight.state, flight.pos, level, poseStack, buffers, light)) {
            FLIGHTS.remove(allay.getId());
        }
        poseStack.popPose();
    }

    // Advances the crop's base in fixed steps under gravity, pulled toward the hands by a damped spring.
    private static void simulate(Flight flight, Vec3 hold, double t) {
        // The first call interpolates from the current hold, so there is no jump.
        Vec3 from = flight.lastHold == null ? hold : flight.lastHold;
        double floor = flight.pos.getY();
        double span = t - flight.simulated;
        // Runs only whole steps of elapsed time, at most 240 (two seconds) per call, and carries
        // the remainder in simulated. For example, a span of 0.02 s runs 2 steps and leaves about
        // 0.0033 s.
        int steps = (int) Math.min(240.0, Math.floor(span / STEP));
        double keep = Math.exp(-CROP_DAMPING * STEP);

        for (int i = 1; i <= steps; i++) {

            // The hand position is interpolated across the substeps, so a large hand jump is
            // spread out.
            Vec3 q = from.lerp(hold, (double) i / steps);
            Vec3 d = q.subtract(flight.base);
            double n = d.length();
            Vec3 acc = new Vec3(0.0, -CROP_GRAVITY, 0.0);

            double grab = flight.grab * Math.max(0.05,
                    flight.size(flight.simulated + ((double) i) * STEP));
            // The spring pulls only when the crop is stretched past its current scaled length,
            // like a rope; it is slack otherwise.
            if (n > grab && n > 1.0e-6) {
                Vec3 dir = d.scale(1.0 / n);
                double pull = POP_SPRING * (n - grab) - POP_SPRING_DAMPING * flight.velocity.dot(dir);
                acc = acc.add(dir.scale(pull));
            }
            flight.velocity = flight.velocity.add(acc.scale(STEP)).scale(keep);
            flight.base = flight.base.add(flight.velocity.scale(STEP));

            // The base cannot sink below the block bottom, and downward velocity is removed there.
            if (flight.base.y < floor) {
                flight.base = new Vec3(flight.base.x, floor, flight.base.z);
                flight.velocity = new Vec3(flight.velocity.x,
                        Math.max(0.0, flight.velocity.y), flight.velocity.z);
            }
        }
        // lastHold moves only when steps ran, so the next call interpolates from the hand position
        // last simulated.
        if (steps > 0) {
            flight.simulated += steps * STEP;
            flight.lastHold = hold;
        } else if (flight.lastHold == null) {
            flight.lastHold = hold;
        }
    }

    /**
     * Empties all three maps without calling putBack or resetting bentLevel.
     */
    public static void clear() {
        BENT.clear();
        FLIGHTS.clear();
        PLANTINGS.clear();
    }

    private static void renderPlanting(AbstractModAllay allay, float partialTick, Vec3 at,
            @Nullable Vec3 right, PoseStack poseStack, AllayDraw buffers) {
        Planting planting = PLANTINGS.get(allay.getId());
        if (planting == null) return;
        Level level = allay.level();
        double t = JobPace.FARMER.seconds(level.getGameTime() - planting.start + partialTick);
        // The entry is removed once the allay is removed, or the age is past the end or negative.
        if (allay.isRemoved() || t > planting.end() || t < 0.0) {
            PLANTINGS.remove(allay.getId());
            return;
        }

        if (planting.seedling.isAir()) return;
        BlockPos pos = planting.pos;
        // Sits one sixteenth below the block's bottom, raised by 0.01.
        double floorY = pos.getY() - 0.0625 + 0.01;

        // The hole is fixed once. At PLANT_DIG it goes under the right hand, clamped to the centre
        // half of the block. With no hand it waits until PLANT_DROP and uses the centre.
        if (planting.hole == null && (t >= PLANT_DIG || (right == null && t >= PLANT_DROP))) {
            double x = pos.getX() + 0.5;
            double z = pos.getZ() + 0.5;
            if (right != null) {
                x = Mth.clamp(right.x, pos.getX() + 0.25, pos.getX() + 0.75);
                z = Mth.clamp(right.z, pos.getZ() + 0.25, pos.getZ() + 0.75);
            }
            planting.hole = new Vec3(x, floorY, z);
        }

        int light = LightCoordsUtil.getLightCoords(level, pos);

        if (!planting.seed.isEmpty() && t >= PLANT_SEED && t < PLANT_COVERED) {
            Vec3 seedAt = null;
            double size = SEED_SIZE;
            double spin = 0.0;
            // Before PLANT_DROP the seed follows the right hand, and its last position is kept as
            // the start of the fall.
            if (t < PLANT_DROP) {
                seedAt = right;
                if (right != null) {
                    planting.drop = right;
                }
            } else if (planting.hole != null) {
                // The seed falls from the last hand position, or PLANT_DIG above the hole if none
                // was kept. u² makes it speed up, and the spin of 400 degrees per second ends at
                // 40 degrees on landing.
                Vec3 from = planting.drop == null
                        ? planting.hole.add(0.0, PLANT_DIG, 0.0) : planting.drop;
                if (t < PLANT_LAND) {
                    double u = (t - PLANT_DROP) / (PLANT_LAND - PLANT_DROP);
                    seedAt = from.lerp(planting.hole, u * u);
                    spin = 400.0 * (t - PLANT_DROP);
                } else {
                    seedAt = planting.hole;
                    spin = 400.0 * (PLANT_LAND - PLANT_DROP);
                    // Shrinks to nothing by PLANT_COVERED.
                    size *= 1.0 - smooth((t - PLANT_LAND) / (PLANT_COVERED - PLANT_LAND));
                }
            }
            if (seedAt != null && size > 0.01) {
                poseStack.pushPose();
                poseStack.translate(seedAt.x - at.x, seedAt.y - at.y, seedAt.z - at.z);
                poseStack.rotateDegrees(Axis.ZP, (float) spin);
                poseStack.scale((float) size, (float) size, (float) size);
                try {
                    buffers.item(planting.seed, ItemDisplayContext.GROUND, poseStack, light, null, level, 0);
                } catch (RuntimeException ignored) {
                }
                poseStack.popPose();
            }
        }

        // The seedling pops up with a slight overshoot until the real block shows up.
        double sprout = t - SPROUT_AT[planting.finish];
        // The sprout is drawn only until the real seedling block appears at the spot.
        if (sprout >= 0.0 && !level.getBlockState(pos).is(planting.seedling.getBlock())) {
            double u = sprout / SPROUT_POP;
            // Overshoots to 1.12 at u = 0.7 and settles to 1.0 at u = 1. For example, u = 0.35
            // gives 0.56.
            double s = u < 0.7 ? 1.12 * smooth(u / 0.7)
                    : u < 1.0 ? 1.12 - 0.12 * smooth((u - 0.7) / 0.3) : 1.0;
            if (s > 0.01) {
                Vec3 foot = Vec3.atBottomCenterOf(pos);
                poseStack.pushPose();
                poseStack.translate(foot.x - at.x, foot.y - at.y, foot.z - at.z);
                poseStack.scale((float) s, (float) s, (float) s);
                poseStack.translate(-0.5, 0.0, -0.5);
                if (!drawBlock(planting.seedling, pos, level, poseStack, buffers, light)) {
                    PLANTINGS.remove(allay.getId());
                }
                poseStack.popPose();
            }
        }
    }

    /**
     * Sends non-MODEL shapes to buffers.block with the light, and MODEL shapes to movingBlock with
     * pos and level. Returns false if drawing throws a RuntimeException, so the caller drops the
     * animation.
     */
    static boolean drawBlock(BlockState state, BlockPos pos, Level level, PoseStack poseStack,
            AllayDraw buffers, int light) {
        try {
            if (state.getRenderShape() != RenderShape.MODEL) {
                buffers.block(state, poseStack, light);
            } else {
                buffers.movingBlock(state, pos, level, poseStack);
            }
            return true;
        } catch (RuntimeException ignored) {

            return false;
        }
    }

}
