package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;

/**
 * Farmer: holds a hoe, finds a ripe crop inside its work zone, flies to
 * it and harvests it, replanting where the settings ask for it. When no
 * crop is ripe it picks up loose seeds. The harvest goes into the
 * allay's load.
 */
public class FarmerJob extends AllayJob {
    @Nullable
    private BlockPos target;
    @Nullable
    private Vec3 targetSpot;
    private int workTicks;
    private int searchCooldown;
    // Loose seeds lying in the work zone, fetched one item entity at a
    // time; seeds the allay could not reach in time are remembered.
    @Nullable
    private ItemEntity looseSeed;
    private int looseSeedTicks;
    private final Set<UUID> unreachableSeeds = new HashSet<>();
    /** Distance from the hover point over a seed at which it is picked up. */
    private static final double SEED_REACH = 1.2;
    /** How far around the seed other seeds are picked up with it. */
    private static final double SEED_SWEEP = 1.5;

    /**
     * What the current harvest looks like, for the animations.
     */
    public enum Work { NONE, TUG, HACK, PICK, SWEEP, MELON, BERRY, COCOA, GLOW, MEGA }

    /**
     * Staged harvests: a line-up animation followed by one of several
     * finishes.
     */
    public enum Scene {
        /**
         * Each finishes array and its finishTicks array are read by the same index.
         */
        MELON(Work.MELON, "farm_melon", 34,
                new String[]{"farm_melon_catch", "farm_melon_bonk", "farm_melon_juggle"},
                new int[]{40, 49, 51}),
        BERRY(Work.BERRY, "farm_berry", 34,
                new String[]{"farm_berry_toss", "farm_berry_snack", "farm_berry_polish"},
                new int[]{36, 40, 44}),
        COCOA(Work.COCOA, "farm_cocoa", 36,
                new String[]{"farm_cocoa_shake", "farm_cocoa_balance", "farm_cocoa_sniff"},
                new int[]{36, 43, 40}),
        GLOW(Work.GLOW, "farm_glow", 38,
                new String[]{"farm_glow_lantern", "farm_glow_swing", "farm_glow_nuzzle"},
                new int[]{38, 44, 38}),
        MEGA(Work.MEGA, "farm_mega", 83,
                new String[]{"farm_mega_heave", "farm_mega_topple", "farm_mega_rocket"},
                new int[]{72, 72, 71},
                new int[]{15, 3, 24});

        public final Work work;
        public final String lineUp;
        public final int lineUpTicks;
        public final String[] finishes;
        public final int[] finishTicks;
        /** When each finish harvests the crop, counted from the end of the line-up. */
        public final int[] harvestTicks;

        Scene(Work work, String lineUp, int lineUpTicks, String[] finishes, int[] finishTicks) {
            // Without its own harvest ticks, every finish harvests on its tick 2.
            this(work, lineUp, lineUpTicks, finishes, finishTicks, new int[]{2, 2, 2});
        }

        Scene(Work work, String lineUp, int lineUpTicks, String[] finishes, int[] finishTicks, int[] harvestTicks) {
            this.work = work;
            this.lineUp = lineUp;
            // Tick counts are stored already paced, so they compare directly with the scene's
            // counters.
            this.lineUpTicks = JobPace.FARMER.t(lineUpTicks);
            this.finishes = finishes;
            this.finishTicks = JobPace.FARMER.t(finishTicks);
            this.harvestTicks = JobPace.FARMER.t(harvestTicks);
        }

        /** The scene for a work, or null for a plain one. */
        @Nullable
        public static Scene of(Work work) {
            for (Scene scene : values()) {
                if (scene.work == work) return scene;
            }
            return null;
        }
    }
    public static final int SCENE_HARVEST_TICKS = JobPace.FARMER.t(2);
    /** How long after the line-up the melon scene keeps using the tool. */
    public static final int MELON_TUCKED_TICKS = JobPace.FARMER.t(6);
    /** Scene tick at which the berry scene plays the prick sound and particles. */
    private static final int BERRY_PRICK_TICKS = JobPace.FARMER.t(13);
    /** Berry scene: hover height over the bush's floor. */
    static final double BERRY_HOVER = 0.78;
    /** Cocoa scene: how far the spot sits back from the pod. */
    static final double COCOA_BACK = 0.3;
    private static final double SCENE_START_NEAR = 1.0;
    /** Glow scene: how far the spot sits beside the vine. */
    static final double GLOW_AHEAD = 0.5;
    /** Mega scene: hover height over the crop's floor. */
    static final double MEGA_HOVER = 0.66;

    /** Forces the scene finish in tests; -1 picks one at random. */
    public static int sceneFinishForTests = -1;
    /**
     * -1 means no scene is running.
     */
    private int sceneTicks = -1;
    @Nullable private BlockPos scenePos;
    // Where the running scene holds the allay, and which way it faces.
    private Vec3 sceneSpot = Vec3.ZERO;
    private float sceneYaw;
    @Nullable private Scene scene;
    private int sceneFinish;
    // Facing for a scene at the target; NaN when the target has no scene spot.
    private float targetYaw = Float.NaN;

    private static final int TUG_TICKS = JobPace.FARMER.t(28);
    private static final int HACK_TICKS = JobPace.FARMER.t(16);
    private static final int PICK_TICKS = JobPace.FARMER.t(10);
    private static final int SWEEP_TICKS = JobPace.FARMER.t(24);
    /** Tick of the sweep's after-work at which the crop is cut. */
    private static final int SWEEP_CUT_TICKS = JobPace.FARMER.t(2);

    /** The sweep finish animations. */
    public static final String[] SWEEP_FINISHES =
            {"farm_sweep_spin", "farm_sweep_twirl", "farm_sweep_cheer"};
    /** Length of each sweep finish. */
    private static final int[] SWEEP_FINISH_TICKS = JobPace.FARMER.t(34, 32, 32);
    /** Words in a block name that mark a crop as grain, which is swept instead of tugged. */
    private static final List<String> GRAIN_WORDS = List.of(
            "wheat", "rice", "barley", "oat", "rye", "millet",
            "sorghum", "grain", "spelt", "amaranth", "quinoa");

    /**
     * The tug finishes, the tick each one frees the crop, and the tick
     * each one ends.
     */
    public static final String[] POP_FINISHES =
            {"farm_pop", "farm_pop_stubborn", "farm_pop_twirl", "farm_pop_show"};
    /**
     * The entries line up with POP_FINISHES by index. The stubborn finish uses the FULL pace
     * instead of FARMER.
     */
    public static final int[] POP_FREE_TICKS = {JobPace.FARMER.t(7), JobPace.FULL.t(24), JobPace.FARMER.t(7),
            JobPace.FARMER.t(7)};
    public static final int[] POP_TICKS = {JobPace.FARMER.t(32), JobPace.FULL.t(57), JobPace.FARMER.t(44),
            JobPace.FARMER.t(53)};

    /** The replant finishes: sparkle, wish, hop. */
    public static final String[] PLANT_FINISHES =
            {"farm_plant_sparkle", "farm_plant_wish", "farm_plant_hop"};
    /** Length of each replant finish. */
    public static final int[] PLANT_TICKS = JobPace.FARMER.t(62, 63, 62);
    /** When each replant finish sprouts the seedling (plus {@link #SPROUT_POP_TICKS}). */
    public static final int[] SPROUT_TICKS = JobPace.FARMER.t(53, 52, 52);
    public static final int SPROUT_POP_TICKS = JobPace.FARMER.t(4);
    /** Forces the tug finish in tests; -1 picks one at random. */
    public static int popFinishForTests = -1;
    /** Forces the replant finish in tests; -1 picks one at random. */
    public static int plantFinishForTests = -1;
    /** Replant tick at which dirt particles show. */
    private static final int PLANT_DIG_TICKS = JobPace.FARMER.t(8);
    /** Replant ticks during which the sparkle finish shows particles. */
    private static final int SPARKLE_FROM_TICKS = JobPace.FARMER.t(42);
    /**
     * The sparkle range is inclusive, and particles show on even ticks only.
     */
    private static final int SPARKLE_TO_TICKS = JobPace.FARMER.t(50);

    // The seedling to place after a harvest, and the soil it stood on.
    @Nullable private BlockState seedling;
    @Nullable private BlockState seedlingSoil;

    // The pull shapes.
    /** Fist sits this far under the grab height. */
    public static final double PULL_FIST_UP = 0.14;
    /** Share of the plant's height at which it is grabbed. */
    private static final double PULL_GRAB_SHARE = 0.55;
    private static final double PULL_GRAB_MIN = 0.2;
    private static final double PULL_GRAB_MAX = 0.45;
    private static final double LOWER_FROM = 1.2;
    private static final double LOWER_LINED_UP = 0.06;
    private static final double LOWER_SPEED = 0.12;
    private static final double LOWER_SETTLED = 0.12;
    /** How far under a grain's top the allay hovers. */
    private static final double SWEEP_UNDER_TOP = 0.05;

    /** How long work() keeps reporting the last work after it was done. */
    private static final int WORK_GRACE_TICKS = JobPace.FARMER.t(6);

    /**
     * Added to the fist height of a 0.5625-tall plant: 0.309375 - 0.14 + 0.2 gives about 0.369
     * over the floor.
     */
    static final double PLANT_LIFT = 0.2;

    /** Height over the crop's floor the allay rises to while replanting. */
    static final double PLANT_HEIGHT = pullGrab(0.5625) - PULL_FIST_UP + PLANT_LIFT;
    /** Ticks the rise takes. */
    private static final int PLANT_LIFT_TICKS = JobPace.FARMER.t(8);
    /** Where the rise starts. */
    private Vec3 plantFrom = Vec3.ZERO;

    private Work work = Work.NONE;
    /**
     * Starting at half of Integer.MIN_VALUE keeps tickCount - lastWorkTick from overflowing: with
     * tickCount 0 the gap is about 1.07 billion, well over the grace ticks. Starting at MIN_VALUE
     * itself would wrap the gap to a negative number that passes the grace test.
     */
    private int lastWorkTick = Integer.MIN_VALUE / 2;

    /**
     * -1 means no after-work sequence is running.
     */
    private int afterTicks = -1;
    @Nullable private BlockPos afterPos;

    private boolean replants;
    /** Plant styles: 0 sparkle spin, 1 watering-can wish, 2 gathering hop. */
    private int plantFinish;
    /** Tick at which the crop is harvested. */
    private int afterFree;
    /** Tick at which the replant starts. */
    private int afterPlantFrom;
    /** Tick the after-work ends on when not replanting. */
    private int afterEnd;
    private int popFinish;
    private final FarmerSettings settings = new FarmerSettings();

    public FarmerJob(AbstractModAllay allay) {
        super(allay);
    }

    public static boolean isFarmerTool(ItemStack stack) {
        return stack.is(ItemTags.HOES);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isFarmerTool(stack);
    }

    @Override
    public FarmerSettings settings() {
        return settings;
    }

    @Override
    public String id() {
        return "farmer";
    }

    @Override
    protected String saveTag() {
        return "Farmer";
    }

    @Override
    protected String legacyLoadTag() {
        return "FarmerHaul";
    }

    /**
     * Places the pending seedling at {@link #afterPos} if the spot is free
     * and it can grow there or still stands on its old soil.
     */
    private void plantSeedling(Level level) {
        // The fields are copied and cleared before anything else, so each pending seedling is
        // placed at most once and any later call does nothing.
        BlockState seedling = this.seedling;
        BlockState soil = seedlingSoil;
        BlockPos pos = afterPos;
        this.seedling = null;
        seedlingSoil = null;
        // The seedling goes in only where the block can be replaced, and only if it can survive
        // there or the soil below is still the state recorded at harvest time.
        if (seedling != null && pos != null && level.getBlockState(pos).canBeReplaced()
                && (seedling.canSurvive(level, pos) || level.getBlockState(pos.below()) == soil)) {
            level.setBlock(pos, seedling, Block.UPDATE_ALL);
            level.gameEvent(GameEvent.BLOCK_PLACE, pos, GameEvent.Context.of(allay, seedling));
        }
    }

    @Override
    protected void resetWork() {
        // A pending seedling is planted before the work is dropped.
        plantSeedling(allay.level());
        looseSeed = null;
        target = null;
        workTicks = 0;
        afterTicks = -1;
        afterPos = null;
        // Resend the scene's block so clients stop showing it as taken.
        if (sceneTicks >= 0 && scenePos != null
                && allay.level() instanceof ServerLevel level) {
            // Sending the same state as both old and new just resends the block to clients.
            level.sendBlockUpdated(scenePos, level.getBlockState(scenePos),
                    level.getBlockState(scenePos), Block.UPDATE_ALL);
        }
        endScene();
    }

    /**
     * The work being shown: the running scene's, or the last work while
     * it is still within the grace ticks.
     */
    public Work work() {
        if (sceneTicks >= 0 && scene != null) return scene.work;
        // During the after-work sequence this reports NONE. Otherwise the last work stays visible
        // for WORK_GRACE_TICKS after lastWorkTick.
        return afterTicks < 0 && allay.tickCount - lastWorkTick <= WORK_GRACE_TICKS ? work : Work.NONE;
    }

    /** Hands the work being shown on to the allay, for its animations and renderer. */
    @Override
    public void tickAlways() {
        super.tickAlways();
        Work shown = work();
        // A tug and a pick are done by hand, with the hoe put away.
        if (shown != allay.getFarmWork()) allay.showWork(shown, shown == Work.TUG || shown == Work.PICK, allay.getMineAction());
    }

    /** Which {@link Work} a crop of the given kind calls for. */
    public static Work workFor(Level level, BlockPos pos, BlockState state, FarmCrops.Kind kind) {
        return switch (kind) {
            case STEM_FRUIT -> Work.MELON;
            case GLOW_BERRIES -> state.getBlock() instanceof CaveVines ? Work.GLOW : Work.PICK;
            case PICK -> Work.PICK;
            // Cocoa is checked first. Then a crop with no collision shape that is not a vine is
            // swept if it is grain and tugged otherwise, and any other crop is picked.
            case REPLANT, TORCHFLOWER, STAGED -> state.getBlock() instanceof CocoaBlock ? Work.COCOA
                    : state.getCollisionShape(level, pos).isEmpty()
                            && !(state.getBlock() instanceof CaveVines)
                    // Grain is swept, other soft crops are tugged.
                    ? isGrain(state) ? Work.SWEEP : Work.TUG : Work.PICK;
            case MEGA -> Work.MEGA;
            case TALL -> Work.HACK;
            case BERRY_BUSH -> state.getBlock() instanceof SweetBerryBushBlock ? Work.BERRY : Work.PICK;
        };
    }

    /**
     * The plain work used for a scene work when no scene spot was found.
     */
    private static Work plainWork(Work work) {
        // MELON and MEGA fall back to HACK, the other scene works to PICK, and plain works stay as
        // they are.
        return work == Work.MELON || work == Work.MEGA ? Work.HACK
                : Scene.of(work) != null ? Work.PICK : work;
    }

    /**
     * The spot for a scene harvest of the crop, or null for a plain
     * harvest. Sets {@link #targetYaw} when it finds one.
     */
    @Nullable
    private Vec3 sceneSpot(Level level, BlockPos pos, BlockState state) {
        FarmCrops.Kind kind = FarmCrops.kindAt(level, pos, state, true);
        Work work = kind == null ? Work.NONE : workFor(level, pos, state, kind);
        Vec3 floor = Vec3.atBottomCenterOf(pos);
        // The allay's heading snapped to 90 degree steps.
        float facing = Math.round(allay.getYRot() / 90.0F) * 90.0F;
        // Arrow cases don't fall through, so a case whose spot is unusable ends up at the return
        // null below.
        switch (work) {
            case MELON -> {
                // On top of the melon.
                Vec3 spot = floor.add(0, 1, 0);
                if (canOccupy(level, spot) && !isTakenByAnotherAllay(level, spot)) {
                    targetYaw = facing;
                    return spot;
                }
            }
            case BERRY -> {
                Vec3 spot = floor.add(0, BERRY_HOVER, 0);
                if (canOccupy(level, spot) && !isTakenByAnotherAllay(level, spot)) {
                    targetYaw = facing;
                    return spot;
                }
            }
            case COCOA -> {
                // Beside the pod on the side away from its log, facing the log.
                Direction log = state.getValue(CocoaBlock.FACING);
                // The spot sits 0.3 out from the pod, away from the log. Room is checked 0.1
                // further out.
                Vec3 spot = floor.subtract(
                        log.getStepX() * COCOA_BACK, 0, log.getStepZ() * COCOA_BACK);
                Vec3 room = spot.subtract(
                        log.getStepX() * 0.1, 0, log.getStepZ() * 0.1);
                if (canOccupy(level, room)) {
                    targetYaw = log.toYRot();
                    return spot;
                }
            }
            case GLOW -> {
                // Only at the bottom of the vine, from the nearest free side.
                if (level.getBlockState(pos.below()).getBlock() instanceof CaveVines) return null;
                Vec3 here = allay.position();
                Direction best = null;
                double bestDist = Double.MAX_VALUE;
                // The nearest free side wins; on a tie, the side that comes first in the iteration
                // is kept.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    Vec3 spot = floor.subtract(
                            d.getStepX() * GLOW_AHEAD, 0, d.getStepZ() * GLOW_AHEAD);
                    if (canOccupy(level, spot)
                            && !isTakenByAnotherAllay(level, spot)) {
                        double dist = spot.distanceToSqr(here);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = d;
                        }
                    }
                }
                if (best != null) {
                    targetYaw = best.toYRot();
                    return floor.subtract(
                            best.getStepX() * GLOW_AHEAD, 0, best.getStepZ() * GLOW_AHEAD);
                }
            }
            case MEGA -> {
                // Hover in the crop, with room one block up.
                Vec3 spot = floor.add(0, MEGA_HOVER, 0);
                Vec3 room = floor.add(0, 1, 0);
                if (canOccupy(level, room)
                        && !isTakenByAnotherAllay(level, spot)
                        && !isTakenByAnotherAllay(level, room)) {
                    targetYaw = facing;
                    return spot;
                }
            }
            default -> {
            }
        }
        return null;
    }

    /** How many cave vine blocks go up from {@code base}, at most 64. */
    public static int vineLength(Level level, BlockPos base) {
        int n = 0;
        while (n < 64 && level.getBlockState(base.above(n)).getBlock() instanceof CaveVines) n++;
        return n;
    }

    /**
     * Whether the glow swing finish fits: a two-block vine with two blocks
     * of open space beneath.
     */
    private static boolean canSwing(Level level, BlockPos base) {
        return vineLength(level, base) == 2
                && !(level.getBlockState(base.below()).getBlock() instanceof CaveVines)
                && level.getBlockState(base.below()).getCollisionShape(level, base.below()).isEmpty()
                && level.getBlockState(base.below(2)).getCollisionShape(level, base.below(2)).isEmpty();
    }

    /**
     * Starts a scene on {@code pos} from the target spot and facing, and
     * runs its first tick.
     */
    private void startScene(ServerLevel level, BlockPos pos, Scene scene) {
        this.scene = scene;
        scenePos = pos.immutable();
        // targetSpot and targetYaw come from the last harvestSpot call, and the caller only gets
        // here when targetYaw is set.
        sceneSpot = targetSpot;
        sceneYaw = targetYaw;
        sceneTicks = 0;
        lastWorkTick = allay.tickCount;
        tickScene(level);
    }

    /**
     * Ticks the running scene; true while it still owns the allay.
     */
    private boolean tickScene(ServerLevel level) {
        Scene scene = this.scene;
        BlockPos pos = scenePos;
        if (sceneTicks < 0 || scene == null || pos == null) return false;
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        // Slide to the spot without collisions, since it may overlap the crop.
        allay.noPhysics = true;
        Vec3 here = allay.position();
        // Each tick covers 40% of the remaining distance, and the allay snaps onto the spot once
        // it is within 0.01. From 1 block away the gap goes 0.6, 0.36, ... and drops under 0.01
        // after about 10 ticks.
        Vec3 slide = here.distanceTo(sceneSpot) < 0.01 ? sceneSpot
                : here.lerp(sceneSpot, 0.4);
        allay.setPos(slide.x, slide.y, slide.z);
        allay.setDeltaMovement(Vec3.ZERO);
        allay.setYRot(sceneYaw);
        allay.setYBodyRot(sceneYaw);
        allay.setYHeadRot(sceneYaw);
        // Look straight ahead along the scene's facing.
        Vec3 ahead = sceneSpot.add(
                -Math.sin(Math.toRadians(sceneYaw)) * 2.0, 0.3,
                Math.cos(Math.toRadians(sceneYaw)) * 2.0);
        allay.getLookControl().setLookAt(ahead);
        // t is the tick being played, starting at 0. f counts from the end of the line-up, so it
        // is negative during the line-up and 0 on the first finish tick.
        int t = sceneTicks++;
        int f = t - scene.lineUpTicks;
        if (t == 0) {
            allay.triggerAnim("farm_scene", scene.lineUp);
            FarmScenes.send(level, allay, pos, scene.lineUp, sceneSpot, sceneYaw);
        }
        // Because f is negative during the line-up, the melon scene uses the tool through the
        // whole line-up and the first MELON_TUCKED_TICKS of the finish.
        if (scene == Scene.MELON && f < MELON_TUCKED_TICKS) useTool();
        if (scene == Scene.BERRY && t == BERRY_PRICK_TICKS) {
            Vec3 pluck = sceneSpot.add(0, -0.15, 0);
            level.sendParticles(ParticleTypes.CRIT, pluck.x, pluck.y, pluck.z, 5, 0.05, 0.05, 0.05, 0.15);
            level.playSound(null, pos, SoundEvents.SWEET_BERRY_BUSH_BREAK, SoundSource.BLOCKS, 0.5F, 1.4F);
        }
        if (f == 0) {
            int pick = sceneFinishForTests >= 0 ? sceneFinishForTests
                    : allay.getRandom().nextInt(scene.finishes.length);
            // The swing finish needs a vine it fits on.
            if (scene == Scene.GLOW && pick == 1
                    && !canSwing(level, pos)) pick = allay.getRandom().nextBoolean() ? 0 : 2;
            sceneFinish = pick;
            allay.triggerAnim("farm_scene", scene.finishes[pick]);
            FarmScenes.send(level, allay, pos, scene.finishes[pick], sceneSpot, sceneYaw);
        }
        if (f == scene.harvestTicks[sceneFinish]) {
            BlockState state = level.getBlockState(pos);
            FarmCrops.Kind kind = FarmCrops.kindAt(level, pos, state, true);
            List<ItemStack> loot = kind == null ? List.of()
                    : FarmCrops.harvest(level, pos, kind, allay, tool(),
                    settings.isOn(FarmerSettings.REPLANT), settings.isOn(FarmerSettings.KEEP_SEEDS));
            // An empty harvest ends the scene early and marks the crop as skipped, if it is still
            // a crop. The resend makes clients stop showing the block as taken.
            if (loot.isEmpty()) {
                if (kind != null) skip(pos);
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
                endScene();
                return false;
            }
            if (scene == Scene.MELON) {
                level.playSound(null, pos, state.getSoundType(level, pos, allay).getBreakSound(), SoundSource.BLOCKS, 0.9F, 1.0F);
                Vec3 at = Vec3.atCenterOf(pos);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x, at.y + 0.3, at.z, 10, 0.3, 0.2, 0.3, 0.05);
                wearTool(level);
            }
            if (scene == Scene.MEGA) {
                // The crop is torn out of the soil.
                BlockState soil = level.getBlockState(pos.below());
                Vec3 at = Vec3.atBottomCenterOf(pos);
                level.playSound(null, pos, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.BLOCKS, 1.0F, 0.6F);
                level.playSound(null, pos, SoundEvents.CHICKEN_EGG, SoundSource.BLOCKS, 0.8F, 0.5F);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, soil),
                        at.x, at.y + 0.05, at.z, 24, 0.4, 0.05, 0.4, 0.15);
                wearTool(level);
            }
            takeLoad(loot);
            AllayUnlocks.count(allay, "crops_farmed", 1);
        }
        // The scene ends once f reaches the chosen finish's length, and the block is resent for
        // the same reason as in resetWork.
        if (f >= scene.finishTicks[sceneFinish]) {
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_ALL);
            endScene();
            return false;
        }
        return true;
    }

    private void endScene() {
        // noPhysics is only reset when a scene was actually running, so calling this with no scene
        // leaves it untouched.
        if (sceneTicks >= 0) allay.noPhysics = false;
        sceneTicks = -1;
        scene = null;
        scenePos = null;
    }

    /** Grain gets swept: tagged blocks, or blocks whose name holds a grain word. */
    static boolean isGrain(BlockState state) {
        if (state.is(ModTags.Blocks.ALLAY_FARMER_SCYTHED)) {
            return true;
        }
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        // Only whole underscore-separated words of the registry path are compared, after dropping
        // one trailing "s". "oats" matches "oat", while "goat" does not match anything. The
        // namespace is ignored.
        for (String word : path.split("_")) {
            if (word.endsWith("s")) word = word.substring(0, word.length() - 1);
            if (GRAIN_WORDS.contains(word)) return true;
        }
        return false;
    }

    // The harvest happens in the work code, not on a blow.
    @Override
    protected void strike() {
    }

    @Override
    protected boolean showsCracks() {
        return false;
    }

    @Override
    protected int swingInterval() {
        return switch (work) {
            case TUG -> TUG_TICKS;
            case HACK -> HACK_TICKS;
            case PICK -> PICK_TICKS;
            case SWEEP -> SWEEP_TICKS;
            default -> TUG_TICKS;
        };
    }

    @Override
    protected boolean breaksOnBlow() {
        return false;
    }

    @Override
    protected int workTicks(ServerLevel level, BlockPos pos) {
        return work == Work.TUG ? TUG_TICKS
                : work == Work.SWEEP ? SWEEP_TICKS
                : super.workTicks(level, pos);
    }

    @Override
    protected boolean strikesNow(int progress) {
        // The sweep never harvests on a blow; its cut happens in tickAfterWork.
        return work != Work.SWEEP && super.strikesNow(progress);
    }

    @Override
    @Nullable
    protected String takeLoadAnimation() {
        // No load animation while the after-work sequence plays.
        return afterTicks < 0 ? super.takeLoadAnimation() : null;
    }

    /**
     * The sequence after a tug or sweep: the crop is harvested at
     * {@link #afterFree}, then the finish plays and, if replanting, the
     * allay rises, digs and plants the seedling.
     */
    @Override
    protected boolean tickAfterWork(ServerLevel level) {
        if (tickScene(level)) return true;
        if (afterTicks < 0 || afterPos == null) return false;
        stopMoving();
        allay.getLookControl().setLookAt(Vec3.atCenterOf(afterPos));
        int t = afterTicks++;
        // The sweep keeps using the tool until the replant start tick, which equals the finish's
        // end.
        if (work == Work.SWEEP && t <= afterPlantFrom) useTool();
        if (t == afterFree) {
            BlockState state = level.getBlockState(afterPos);
            if (work == Work.SWEEP) {
                Vec3 at = Vec3.atCenterOf(afterPos);
                level.playSound(null, afterPos, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.NEUTRAL, 0.5F, 1.5F);
                level.playSound(null, afterPos, state.getSoundType(level, afterPos, allay).getBreakSound(), SoundSource.BLOCKS, 0.8F, 1.1F);
                level.sendParticles(ParticleTypes.SWEEP_ATTACK, at.x, allay.getY() + 0.2, at.z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        at.x, at.y + 0.3, at.z, 12, 0.4, 0.2, 0.4, 0.08);
            }
            // The seedling is worked out before the harvest breaks the block.
            FarmCrops.Kind kind = FarmCrops.kindAt(level, afterPos, state, true);
            boolean replanting = settings.isOn(FarmerSettings.REPLANT)
                    && (kind == FarmCrops.Kind.REPLANT || kind == FarmCrops.Kind.TORCHFLOWER);
            BlockState seedlingState = replanting
                    ? FarmCrops.seedlingOf(state, kind) : null;
            List<ItemStack> loot = kind == null ? List.of()
                    : FarmCrops.harvest(level, afterPos, kind, allay, tool(),
                    settings.isOn(FarmerSettings.REPLANT), settings.isOn(FarmerSettings.KEEP_SEEDS), false);
            // The seedling is held back and planted later in the sequence.
            if (!loot.isEmpty()) {
                this.seedling = seedlingState;
                seedlingSoil = level.getBlockState(afterPos.below());
            }
            if (loot.isEmpty()) {
                if (kind != null) skip(afterPos);
                afterTicks = -1;
                afterPos = null;
                return false;
            }
            // For both tug and sweep, afterPlantFrom equals afterEnd, so any replant starts when
            // the finish animation ends.
            replants = replanting;
            double top = plantTop(level, afterPos, state);
            // The sweep sends the plant's top, while the tug sends the grab height and the chosen
            // pop finish.
            FlyingCrops.send(level, allay, afterPos, state, work == Work.SWEEP, work == Work.SWEEP ? top : pullGrab(top),
                    work == Work.SWEEP ? 0 : popFinish);
            wearTool(level);
            takeLoad(loot);
            AllayUnlocks.count(allay, "crops_farmed", 1);
            // The harvest tick ends here, so replant steps never share a tick with the harvest.
            return true;
        }
        // p is negative until the replant starts.
        int p = t - afterPlantFrom;
        if (replants && p == 0) {
            plantFrom = allay.position();
            plantFinish = plantFinishForTests >= 0 ? plantFinishForTests
                    : allay.getRandom().nextInt(PLANT_FINISHES.length);
            allay.triggerAnim("farm_once", PLANT_FINISHES[plantFinish]);
            FlyingCrops.sendPlanting(level, allay,
                    afterPos, seedling == null ? Blocks.AIR.defaultBlockState() : seedling, plantFinish);
        }
        // Smoothly rise to the planting height.
        if (replants && p >= 1 && p <= PLANT_LIFT_TICKS) {
            // Smoothstep easing: u = 0.25 moves 15.6% of the way and u = 0.5 moves half. The rise
            // starts and ends at zero speed.
            double u = (double) p / PLANT_LIFT_TICKS;
            Vec3 to = Vec3.atBottomCenterOf(afterPos).add(0, PLANT_HEIGHT, 0);
            Vec3 here = plantFrom.lerp(to, u * u * (3 - 2 * u));
            allay.setPos(here.x, here.y, here.z);
            allay.setDeltaMovement(Vec3.ZERO);
        }
        if (replants && p == PLANT_DIG_TICKS) {
            BlockState soil = level.getBlockState(afterPos.below());
            Vec3 hole = Vec3.atBottomCenterOf(afterPos);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, soil),
                    hole.x, hole.y + 0.02, hole.z, 6, 0.08, 0.02, 0.08, 0.05);
        }
        // Sparkle finish: green sparkles over the seedling every other tick.
        if (replants && plantFinish == 0
                && p >= SPARKLE_FROM_TICKS && p <= SPARKLE_TO_TICKS
                && p % 2 == 0) {
            Vec3 spot = Vec3.atBottomCenterOf(afterPos);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    spot.x, spot.y + 0.35, spot.z, 1, 0.15, 0.1, 0.15, 0.0);
        }
        // The seedling appears SPROUT_POP_TICKS after the finish's sprout tick.
        if (replants && p == SPROUT_TICKS[plantFinish] + SPROUT_POP_TICKS) {
            plantSeedling(level);
        }
        // When replanting, the end tick is the replant start plus the finish length. Otherwise it
        // is afterEnd.
        if (t >= (replants ? afterPlantFrom + PLANT_TICKS[plantFinish] : afterEnd)) {
            // If the sprout tick was never reached, the seedling is planted here. If it was
            // already planted, the seedling is null and this does nothing.
            plantSeedling(level);
            afterTicks = -1;
            afterPos = null;
            return false;
        }
        return true;
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        if (!holdsTool()) {
            stopWorking(level);
            target = null;
            return false;
        }
        if (searchCooldown > 0) searchCooldown--;
        // Loose seeds are only fetched while there is no crop target.
        if (target == null && looseSeed != null) return tickLooseSeed(level);
        if (target == null) {
            if (searchCooldown > 0) return false;
            // A new crop search runs at most once every 40 ticks. The cooldown still counts down
            // while a target or a loose seed is being handled.
            searchCooldown = 40;
            // No room for the harvest means no harvest.
            if (!hasChestWithRoom(level)) return false;
            BlockPos crop = findRipeCrop(level);
            if (crop == null) {
                looseSeed = findLooseSeed(level);
                looseSeedTicks = 0;
                return looseSeed != null && tickLooseSeed(level);
            }
            Vec3 hover = harvestSpot(level, crop);
            if (hover == null) {
                skip(crop);
                return false;
            }
            target = crop;
            targetSpot = hover;
            workTicks = 0;
        }
        // The crop may have been skipped in the settings, or broken, while
        // the allay was headed for it.
        FarmCrops.Kind kind = FarmCrops.kindAt(level, target, level.getBlockState(target), true);
        if (kind == null || settings.skips(level.getBlockState(target))) {
            stopWorking(level);
            target = null;
            return false;
        }
        // Give up on a crop that takes too long to reach.
        if (++workTicks > GIVE_UP_TICKS) {
            stopWorking(level);
            skip(target);
            target = null;
            return false;
        }
        allay.getLookControl().setLookAt(Vec3.atCenterOf(target));
        // A scene may start when the allay is near its spot.
        boolean sceneNear = !Float.isNaN(targetYaw)
                && allay.position().distanceTo(targetSpot) <= SCENE_START_NEAR;
        if (sceneNear || (isAt(targetSpot) && settledIn(target, targetSpot))) {
            work = workFor(level, target, level.getBlockState(target), kind);
            // Scene work without a scene spot falls back to plain work.
            Scene flex = Scene.of(work);
            if (flex != null) {
                if (!Float.isNaN(targetYaw)) {
                    BlockPos crop = target;
                    // The crop now lives only in scenePos, and the next ticks run it through
                    // tickScene.
                    target = null;
                    startScene(level, crop, flex);
                    return true;
                }
                work = plainWork(work);
            }
            lastWorkTick = allay.tickCount;
            workTicks = 0;
            // workOn returns false while the work is still in progress, so the target is kept.
            if (!workOn(level, target)) return true;
            BlockPos crop = target;
            target = null;
            if (work == Work.TUG) {
                // The harvest happens in tickAfterWork once the finish frees the crop.
                int finish = popFinishForTests >= 0 ? popFinishForTests
                        : allay.getRandom().nextInt(POP_FINISHES.length);
                popFinish = finish;
                allay.triggerAnim("farm_once", POP_FINISHES[finish]);
                afterTicks = 0;
                afterPos = crop;
                replants = false;
                afterFree = POP_FREE_TICKS[finish];
                afterPlantFrom = POP_TICKS[finish];
                afterEnd = POP_TICKS[finish];
                return true;
            }
            if (work == Work.SWEEP) {
                // The harvest happens in tickAfterWork on the cut tick.
                int finish = allay.getRandom().nextInt(SWEEP_FINISHES.length);
                allay.triggerAnim("farm_sweep_once", SWEEP_FINISHES[finish]);
                popFinish = 0;
                afterTicks = 0;
                afterPos = crop;
                replants = false;
                afterFree = SWEEP_CUT_TICKS;
                afterPlantFrom = SWEEP_FINISH_TICKS[finish];
                afterEnd = SWEEP_FINISH_TICKS[finish];
                return true;
            }
            // Any other work harvests right away, without an after-work sequence.
            List<ItemStack> loot = FarmCrops.harvest(level, crop, kind, allay, tool(),
                    settings.isOn(FarmerSettings.REPLANT), settings.isOn(FarmerSettings.KEEP_SEEDS));
            if (loot.isEmpty()) {
                skip(crop);
                return true;
            }
            wearTool(level);
            takeLoad(loot);
            AllayUnlocks.count(allay, "crops_farmed", 1);
            return true;
        }
        if (!lowerIn(level, target, targetSpot)) flyTo(targetSpot);
        return true;
    }

    /**
     * True for items tagged as seeds, and for block items that place a
     * crop or stem or are named like a seed.
     */
    public static boolean isSeed(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.is(Tags.Items.SEEDS)) return true;
        if (stack.getItem() instanceof BlockItem placed) {
            Block block = placed.getBlock();
            return block instanceof CropBlock || block instanceof StemBlock
                    || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("seed");
        }
        return false;
    }

    /** The closest loose seed item entity inside the work zone, or null. */
    @Nullable
    private ItemEntity findLooseSeed(ServerLevel level) {
        BlockPos centre = workCenter();
        // Forget the unreachable seeds once too many pile up.
        if (unreachableSeeds.size() > 64) unreachableSeeds.clear();
        // The box is only a coarse filter; inWorkZone below decides what is actually inside the
        // zone.
        AABB area = new AABB(centre).inflate(workRadius(), WORK_HEIGHT, workRadius());
        ItemEntity best = null;
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, area,
                e -> e.isAlive() && !e.hasPickUpDelay() && isSeed(e.getItem()))) {
            if (!inWorkZone(centre, item.blockPosition())) continue;
            if (unreachableSeeds.contains(item.getUUID())) continue;
            if (best == null || allay.distanceToSqr(item) < allay.distanceToSqr(best)) best = item;
        }
        return best;
    }

    /** Flies over the loose seed and picks it up with the seeds around it;
     *  gives up on it after 300 ticks. */
    private boolean tickLooseSeed(ServerLevel level) {
        ItemEntity seed = looseSeed;
        if (seed == null || !seed.isAlive()
                || !inWorkZone(workCenter(), seed.blockPosition())) {
            looseSeed = null;
            return false;
        }
        // A seed that is not picked up within 300 ticks is remembered by UUID and passed over by
        // later searches.
        if (++looseSeedTicks > GIVE_UP_TICKS) {
            unreachableSeeds.add(seed.getUUID());
            looseSeed = null;
            return false;
        }
        Vec3 hover = seed.position().add(0, 0.3, 0);
        allay.getLookControl().setLookAt(seed);
        // 1.2 squared is 1.44; within that distance of the hover point the sweep happens on this
        // tick.
        if (allay.position().distanceToSqr(hover) > SEED_REACH * SEED_REACH) {
            flyTo(hover);
            return true;
        }
        stopMoving();
        List<ItemStack> loot = new ArrayList<>();
        // Every seed within SEED_SWEEP of the pursued seed's box is taken along with it. Each
        // stack is copied before its entity is removed.
        for (ItemEntity near : level.getEntitiesOfClass(ItemEntity.class,
                seed.getBoundingBox().inflate(SEED_SWEEP),
                e -> e.isAlive() && !e.hasPickUpDelay() && isSeed(e.getItem()))) {
            loot.add(near.getItem().copy());
            near.discard();
        }
        looseSeed = null;
        if (!loot.isEmpty()) {
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(),
                    SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 0.2F,
                    ((level.getRandom().nextFloat() - level.getRandom().nextFloat()) * 1.4F + 2.0F));
            takeLoad(loot);
        }
        return true;
    }

    /** Nearest harvestable crop inside the work zone that no crewmate targets. */
    @Nullable
    private BlockPos findRipeCrop(ServerLevel level) {
        BlockPos centre = workCenter();
        Set<BlockPos> taken = new HashSet<>();
        for (FarmerJob mate : crewmates(FarmerJob.class)) {
            if (mate.target != null) taken.add(mate.target);
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // betweenClosed hands out one reused mutable position, so the position is made immutable
        // before it is kept.
        for (BlockPos scanned : BlockPos.betweenClosed(
                centre.offset(-workRadius(), -WORK_HEIGHT, -workRadius()),
                centre.offset(workRadius(), WORK_HEIGHT, workRadius()))) {
            if (!inWorkZone(centre, scanned)) continue;
            if (!level.isLoaded(scanned)) continue;
            BlockState state = level.getBlockState(scanned);
            // A stem stands for its fruit.
            BlockPos pos;
            // A stem is reported as its fruit, which must itself lie in the zone, be loaded and be
            // a crop.
            BlockPos fruit = FarmCrops.fruitOfStem(state, scanned);
            if (fruit != null) {
                if (!inWorkZone(centre, fruit)
                        || !level.isLoaded(fruit)
                        || FarmCrops.kindAt(level, fruit, level.getBlockState(fruit), true) == null) continue;
                pos = fruit;
            } else {
                if (FarmCrops.kindAt(level, scanned, state, false) == null) continue;
                pos = scanned;
            }
            // Positions crewmates are already heading for are left to them.
            if (isSkipped(pos) || taken.contains(pos)) continue;
            if (settings.skips(level.getBlockState(pos))) continue;
            double dist = allay.distanceToSqr(Vec3.atCenterOf(pos));
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }

    /**
     * Lowers the allay from above into a spot inside the crop's block:
     * first lining up over the spot, then descending at a capped speed.
     * True while this handles the movement, false when the allay should
     * fly there instead.
     */
    private boolean lowerIn(Level level, BlockPos crop, Vec3 spot) {
        double top = crop.getY() + 1.0;
        Vec3 here = allay.position();
        double off = Math.hypot(here.x - spot.x, here.z - spot.z);
        // lowerIn hands over to flying when the spot is within 0.05 of the block's top or above
        // it, when it lies more than LOWER_FROM away sideways, or when the allay is more than
        // LOWER_FROM over the top.
        if (spot.y >= top - 0.05
                || off > LOWER_FROM
                || here.y > top + LOWER_FROM) return false;
        // The allay first lines up horizontally at its current height, and only descends once it
        // is within LOWER_LINED_UP of the spot.
        Vec3 to = off > LOWER_LINED_UP ? new Vec3(spot.x, here.y, spot.z) : spot;
        // Blocked sideways below the top: rise to the top first.
        if (off > LOWER_LINED_UP && here.y < top - 0.05
                && !canOccupy(level, new Vec3(spot.x, here.y, spot.z))) {
            to = new Vec3(here.x, top, here.z);
        }
        stopMoving();
        Vec3 d = to.subtract(here);
        double len = d.length();
        if (len < 0.02) {
            allay.setDeltaMovement(Vec3.ZERO);
            return true;
        }
        // The speed is half the remaining distance, capped at LOWER_SPEED. A gap of 0.1 moves 0.05
        // this tick, and a gap of 1.0 moves 0.12.
        allay.setDeltaMovement(d.scale(Math.min(LOWER_SPEED, len * 0.5) / len));
        return true;
    }

    /** Whether the allay has come down into a spot inside the crop's block. */
    private boolean settledIn(BlockPos crop, Vec3 spot) {
        // A spot in the top 0.05 of the block counts as settled without any descent.
        return spot.y >= crop.getY() + 0.95 || allay.position().distanceTo(spot) < LOWER_SETTLED;
    }

    /**
     * The height over the crop's floor at which a plant of the given
     * height is grabbed.
     */
    public static double pullGrab(double top) {
        // The grab height is 55% of the plant's height, clamped to 0.2..0.45. For example, top 0.5
        // gives 0.275, top 1.0 gives 0.45, and top 0.25 gives 0.2.
        return Math.max(PULL_GRAB_MIN,
                Math.min(PULL_GRAB_MAX, top * PULL_GRAB_SHARE));
    }

    /** The top of the crop's shape, at most 1; 0.5 when it has no shape. */
    public static double plantTop(Level level, BlockPos pos, BlockState state) {
        VoxelShape shape = state.getShape(level, pos);
        return shape.isEmpty() ? 0.5 : Math.min(1.0, shape.max(Direction.Axis.Y));
    }

    /**
     * Where the allay goes to harvest the crop at {@code pos}, or null
     * when there is no such spot.
     */
    @Nullable
    private Vec3 harvestSpot(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only a scene spot sets a facing.
        targetYaw = Float.NaN;
        Vec3 scene = sceneSpot(level, pos, state);
        if (scene != null) return scene;
        if (!(state.getBlock() instanceof SweetBerryBushBlock)
                && state.getCollisionShape(level, pos).isEmpty()) {
            // Soft crops: hover in the leaves, under a grain's top or at the grab height.
            if (!(state.getBlock() instanceof CaveVines)) {
                double top = plantTop(level, pos, state);
                // Grain is hovered 0.05 under its top, clamped to 0.3..0.95, so top 1.0 gives
                // 0.95. Other soft crops put the fist at the grab height, so top 0.5 gives 0.135.
                double over = isGrain(state) ? Math.max(0.3, Math.min(0.95, top - SWEEP_UNDER_TOP))
                        : pullGrab(top) - PULL_FIST_UP;
                Vec3 onLeaves = Vec3.atBottomCenterOf(pos).add(0.0, over, 0.0);
                if (canOccupy(level, onLeaves)) return onLeaves;
            }
            // If the leaf spot is blocked, or the crop is a vine, this fixed height is used
            // without any room check.
            return Vec3.atBottomCenterOf(pos).add(0.0, state.getBlock() instanceof CaveVines ? 0.2 : 0.4, 0.0);
        }
        // Berry bushes and crops with a collision shape are worked from beside the block.
        return spotBy(level, pos);
    }
}
