package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModTags;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.phys.Vec3;

/**
 * The allay with an axe: finds a tree, strips its leaves, cuts its logs from the top down and
 * replants the stump.
 */
public class LumberjackJob extends AllayJob {

    private static final int TREE_MAX_SPREAD = 24;
    private static final int TREE_MAX_HEIGHT = 64;
    private static final int TREE_MAX_ROOTS = 6;
    /** Most logs a scanned tree may have. */
    private static final int TREE_MAX_LOGS = 800;
    private static final int ROOT_REACH = 4;
    /** Leaves a fresh tree must touch, unless it is a floating leftover. */
    private static final int MIN_NATURAL_LEAVES = 4;
    /** Largest log cluster that can count as a floating leftover. */
    private static final int MAX_FLOATING_LOGS = 32;
    /** How many steps leaves are followed away from the wood. */
    private static final int LEAF_REACH = 6;
    /** Most leaves gathered in one pass. */
    private static final int MAX_LEAVES = 6000;
    /** Tool speed spent per stripped leaf. */
    private static final float STRIP_SPEED_PER_LEAF = 3.0f;
    /** Cap on logs scanned while searching for a tree. */
    private static final int MAX_LOGS_CHECKED = 1000;
    /** Vertical reach of the tree search around the work centre. */
    private static final int TREE_SEARCH_HEIGHT = 12;
    /** Wait before searching again when no tree was found. */
    private static final int NO_TREE_RETRY_TICKS = 100;
    /** Logs this close to an allay home are left alone. */
    private static final int HOME_SAFE_DISTANCE = 1;
    /** Rounds of retrying awkward logs before the tree is given up. */
    private static final int MAX_RETRY_ROUNDS = 3;
    /** Wait between those rounds. */
    private static final int RETRY_DELAY_TICKS = 200;

    private enum Step { FIND, STRIP, CUT }

    /** The logs of the tree being worked on. */
    private final Set<BlockPos> treeLogs = new LinkedHashSet<>();
    /** Logs this allay has cut from the current tree. */
    private final Set<BlockPos> felled = new HashSet<>();
    /** The tree's bases; cutting one leaves a stump to replant. */
    private final Set<BlockPos> treeBases = new HashSet<>();
    @Nullable private Block logBlock;
    @Nullable private Block sapling;
    /** Logs that could not be reached; skipped until the next retry round. */
    private final Set<BlockPos> awkwardLogs = new HashSet<>();
    /** Retry rounds spent on the current tree. */
    private int retryRounds;
    /** Bases read from an older save, scanned into a tree once a level is at hand. */
    private final List<BlockPos> legacyBases = new ArrayList<>();
    private Step step = Step.FIND;
    private final Deque<BlockPos> leaves = new ArrayDeque<>();
    @Nullable private BlockPos target;
    @Nullable private Vec3 targetSpot;
    /**
     * Ticks spent on the current target or canopy flight without progress.
     */
    private int workTicks;
    private int searchCooldown;
    /**
     * Fractional leaves carried between ticks.
     */
    private float stripBudget;
    private boolean helping;
    /**
     * Base of the trunk currently worked; null until trunkLogs picks one.
     */
    @Nullable private BlockPos trunk;

    private final LumberjackSettings settings = new LumberjackSettings();

    /** Set while sweepCheck rescans a log without the leaf requirement. */
    private boolean sweepIgnoresLeaves;

    public LumberjackJob(final AbstractModAllay allay) {
        super(allay);
    }

    /** Whether this log leads to a tree: "yes", "leaves" if only the leaf count fails, otherwise null. */
    public String sweepCheck(final ServerLevel level, final BlockPos log) {
        // Two scans: first with every check, then with the leaf count switched off. The flag is
        // cleared right after so later scans check leaves again.
        if (scanTree(level, List.of(log), true) != null) return "yes";
        sweepIgnoresLeaves = true;
        final Tree bare = scanTree(level, List.of(log), true);
        sweepIgnoresLeaves = false;
        return bare != null ? "leaves" : null;
    }

    @Override
    public double workLeash() {
        return super.workLeash() + 64;
    }

    /** Length of one chop swing. */
    public static final int CHOP_TICKS = JobPace.FULL.t(12);
    private static final int CHOP_GRACE_TICKS = JobPace.FULL.t(12);
    /**
     * Starting at half of Integer.MIN_VALUE keeps tickCount minus it from overflowing. With
     * MIN_VALUE itself, 0 - MIN_VALUE wraps back to MIN_VALUE and would count as swinging.
     */
    private int lastChopTick = Integer.MIN_VALUE / 2;
    /** Animations played as the log comes free; one is picked per cut. */
    public static final String[] FINISH_ANIMS = { "chop_catch", "chop_balance", "chop_phew" };
    /** Length of the opening animation before the chop loop. */
    public static final int START_TICKS = JobPace.LUMBERJACK.t(44);
    /** Ticks of the opening animation where the axe knocks on the trunk. */
    private static final int[] KNOCK_TICKS = JobPace.LUMBERJACK.t(17, 20);
    /** Length of each finish animation. */
    public static final int[] FINISH_TICKS = JobPace.LUMBERJACK.t(38, 44, 48);
    /** Tick in each finish animation where the caught log is put away. */
    public static final int[] GONE_TICKS = JobPace.LUMBERJACK.t(33, 40, 44);
    /** Tick in the finish where the log is cut down. */
    public static final int CRACK_TICKS = JobPace.LUMBERJACK.t(2);
    /** Length of the planting animation. */
    public static final int PLANT_TICKS = JobPace.LUMBERJACK.t(70);
    /** Tick in the planting animation where the ground is dug. */
    private static final int DIG_TICKS = JobPace.LUMBERJACK.t(8);
    /** Offset of the side spot from the log's centre. */
    public static final double LOG_FORWARD = 0.7844, LOG_UP = 0.30;
    private static final double SCENE_REACH = 2.0;
    /** Offset of the planting spot from the stump's centre. */
    private static final double HOLE_RIGHT = -0.0585, HOLE_FORWARD = -0.0768;
    /** Height of the planting spot above the stump's floor. */
    public static final double PLANT_HOVER = 0.2319;
    /** How far the allay steps back after planting. */
    private static final double PLANT_BACK = 0.6562;
    private static final int PLANT_ARRIVE_TICKS = 30;
    /** Forces a finish animation when set; -1 picks one at random. */
    public static int finishForTests = -1;

    /** What the allay is acting out around a cut. */
    private enum Scene { NONE, FINISH, ARRIVE_PLANT, PLANT }
    private Scene scene = Scene.NONE;
    private int sceneTicks;
    /** Index of the finish animation being played. */
    private int finish;
    @Nullable private BlockPos finishLog;
    /**
     * The log held in the allay's hands between the cut and putting it away; saved with the job.
     */
    private ItemStack cutLog = ItemStack.EMPTY;
    @Nullable private BlockPos plantAt;
    /** The body stays anchored here while the scene plays. */
    @Nullable private Vec3 heldAt;
    private float heldYaw;
    /**
     * Ticks into the opening animation; -1 until it starts for the current log.
     */
    private int startTicks = -1;
    /** Whether this chop is done from a side spot with the full animation. */
    private boolean sceneSpot;

    @Override
    protected void strike() {
    }

    @Override
    protected int swingInterval() { return CHOP_TICKS; }

    @Override
    protected int blowEvery() { return CHOP_TICKS; }

    @Override
    protected boolean strikesNow(final int progress) { return onSwingBlow(CHOP_TICKS, CHOP_BLOW); }

    @Override
    protected boolean hitsOnFinish() { return true; }

    private static final int CHOP_BLOW = JobPace.FULL.t(3);

    public boolean isSwinging() {
        return holdsTool() && allay.tickCount - lastChopTick <= CHOP_GRACE_TICKS;
    }

    /** Any axe counts as a lumberjack's tool. */
    public static boolean isLumberjackTool(final ItemStack stack) {
        return stack.is(ItemTags.AXES);
    }

    @Override
    public boolean isTool(final ItemStack stack) {
        return isLumberjackTool(stack);
    }

    @Override
    public LumberjackSettings settings() {
        return settings;
    }

    /** The work area keeps the tree search height above and below. */
    @Override
    public JobSettings.Area settingsArea() {
        // The work area keeps its centre and radius but reaches TREE_SEARCH_HEIGHT blocks above
        // and below.
        final JobSettings.Area default_ = super.settingsArea();
        return new JobSettings.Area(default_.centre(), default_.radius(), TREE_SEARCH_HEIGHT, TREE_SEARCH_HEIGHT);
    }

    @Override
    public String id() {
        return "lumberjack";
    }

    @Override
    protected String saveTag() {
        return "Lumberjack";
    }

    @Override
    protected void resetWork() {
        // The caught log is loaded and a pending stump replanted before endScene clears plantAt,
        // so neither is lost on reset.
        landLog();
        if (plantAt != null && allay.level() instanceof ServerLevel serverLevel) replant(serverLevel, plantAt);
        endScene();
        step = Step.FIND;
        leaves.clear();
        target = null;
        workTicks = 0;
        startTicks = -1;
    }

    /** Names the part of the chop being played. */
    public String story() {
        return switch (scene) {
            case FINISH -> "finish " + sceneTicks;
            case ARRIVE_PLANT, PLANT -> "plant";
            case NONE -> startTicks >= 0 && startTicks < START_TICKS ? "start"
                    : startTicks >= START_TICKS ? "chop" : "";
        };
    }

    public boolean isStripping() {
        return step == Step.STRIP && isSwinging();
    }

    private void endScene() {
        scene = Scene.NONE;
        sceneTicks = 0;
        finishLog = null;
        plantAt = null;
        heldAt = null;
        allay.setCatch(ItemStack.EMPTY);
    }

    /** Puts a caught log into the load and empties the allay's hands. */
    private void landLog() {
        if (!cutLog.isEmpty()) {
            final ItemStack item = cutLog;
            cutLog = ItemStack.EMPTY;
            // no take-load animation for a log that was already caught on screen
            quietLoad = true;
            takeLoad(List.of(item));
            quietLoad = false;
        }
        allay.setCatch(ItemStack.EMPTY);
    }

    /** Set while landing a caught log, so takeLoad plays no animation. */
    private boolean quietLoad;

    @Nullable
    @Override
    protected String takeLoadAnimation() {
        return quietLoad ? null : super.takeLoadAnimation();
    }

    /** Holds the allay at a spot, facing the held yaw, easing into place. */
    private void keepOn(final Vec3 into) {
        // The walk target and navigation are cleared so the brain cannot pull the body off the
        // held spot.
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        final Vec3 from = allay.position();
        // Eases 40% of the way each tick: 1 block off becomes 0.6, then 0.36, and it snaps once
        // under 0.01.
        final Vec3 at = from.distanceTo(into) < 0.01 ? into : from.lerp(into, 0.40);
        allay.setPos(at.x, at.y, at.z);
        allay.setDeltaMovement(Vec3.ZERO);
        allay.setYRot(heldYaw);
        allay.setYBodyRot(heldYaw);
        allay.setYHeadRot(heldYaw);
    }

    /** Plays the finish and planting scenes; true while one is running. */
    @Override
    protected boolean tickAfterWork(final ServerLevel level) {
        // t is the value before the increment, so the first scene tick is t = 0.
        if (scene == Scene.NONE || heldAt == null) return false;
        final int t = sceneTicks++;

        if (scene == Scene.FINISH) {
            keepOn(heldAt);
            useTool();
            // The log is removed only at CRACK_TICKS. If it has gone or changed wood by then, the
            // scene ends and returns false so normal work resumes this tick.
            if (t == CRACK_TICKS) {
                final BlockPos log = finishLog;
                if (log == null || logBlock == null || !sameWood(logBlock, level.getBlockState(log))) { endScene(); return false; }
                cutLog = cutDown(level, log, false);
                allay.setCatch(cutLog);
                afterCut();
            }
            // The log is put away at the GONE tick and again at the end; landLog does nothing once
            // cutLog is empty.
            if (t == GONE_TICKS[finish]) landLog();
            // t + 1 reaching the length ends the scene on the animation's last tick.
            if (t + 1 >= FINISH_TICKS[finish]) {
                landLog();
                final BlockPos stump = plantAt;
                scene = Scene.NONE;
                finishLog = null;
                if (stump != null) {
                    final Vec3 spot = plantSpot(level, stump);
                    // With no planting spot the stump is replanted at once, without the planting
                    // animation.
                    if (spot == null) { replant(level, stump); endScene(); return true; }
                    // move over the stump before planting
                    scene = Scene.ARRIVE_PLANT;
                    sceneTicks = 0;
                    heldAt = spot;
                } else endScene();
            }
            return true;
        }

        if (scene == Scene.ARRIVE_PLANT) {
            keepOn(heldAt);
            // Planting starts within 0.05 blocks of the spot, or after PLANT_ARRIVE_TICKS even if
            // not there.
            if (allay.position().distanceToSqr(heldAt) <= 0.05 * 0.05 || t >= PLANT_ARRIVE_TICKS) {
                scene = Scene.PLANT;
                sceneTicks = 0;
                // The oak sapling is only the item shown in hand; replant does nothing without a
                // sapling.
                allay.setCatch(new ItemStack(sapling != null ? sapling : Blocks.OAK_SAPLING));
                allay.triggerAnim("chop_once", "chop_plant");
            }
            return true;
        }

        // Only the PLANT scene reaches this point.
        keepOn(heldAt);
        final BlockPos stump = plantAt;
        if (t == DIG_TICKS && stump != null) {
            // dust and sound of the ground being dug
            final net.minecraft.world.level.block.state.BlockState ground = level.getBlockState(stump.below());
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(
                    net.minecraft.core.particles.ParticleTypes.BLOCK, ground),
                    stump.getX() + 0.5, stump.getY() + 0.05, stump.getZ() + 0.5, 8, 0.10, 0.05, 0.10, 0.05);
            final net.minecraft.world.level.block.SoundType dig = ground.getSoundType(level, stump.below(), allay);
            level.playSound(null, stump, dig.getHitSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                    dig.getVolume() * 0.6f, dig.getPitch());
        }
        if (t + 1 >= PLANT_TICKS) {
            if (stump != null) replant(level, stump);
            plantAt = null;
            // step back from the planted stump
            final Vec3 out = heldAt.subtract(net.minecraft.world.phys.Vec3.directionFromRotation(0, heldYaw).scale(PLANT_BACK));
            if (canOccupy(level, out)) allay.snapTo(out.x, out.y, out.z, heldYaw, allay.getXRot());
            endScene();
        }
        return true;
    }

    /** Where the allay hovers to plant the stump, or null if it cannot be replanted from there. */
    @Nullable
    private Vec3 plantSpot(final ServerLevel level, final BlockPos stump) {
        // The same checks replant makes, so the planting scene starts only where replant can
        // succeed at that moment.
        if (sapling == null) return null;
        if (!settings.isOn(LumberjackSettings.REPLANT)) return null;
        if (!level.getBlockState(stump).canBeReplaced()) return null;
        if (!sapling.defaultBlockState().canSurvive(level, stump)) return null;
        final Vec3 forward = Vec3.directionFromRotation(0, heldYaw);
        // The horizontal right of forward: facing +Z (yaw 0) gives right = (-1, 0, 0).
        final Vec3 right = new Vec3(-forward.z, 0, forward.x);
        // Subtracting negative offsets moves the spot 0.0585 blocks to the right and 0.0768
        // forward of the stump's centre.
        final Vec3 at = new Vec3(stump.getX() + 0.5, stump.getY() + PLANT_HOVER, stump.getZ() + 0.5)
                .subtract(right.scale(HOLE_RIGHT)).subtract(forward.scale(HOLE_FORWARD));
        return canOccupy(level, at) ? at : null;
    }

    /** The nearest free spot beside the log, at its height, to chop it from. */
    @Nullable
    private Vec3 sideSpot(final ServerLevel level, final BlockPos log) {
        final Vec3 centre = Vec3.atCenterOf(log);
        Vec3 spot = null;
        double best = Double.MAX_VALUE;
        for (final Direction side : Direction.Plane.HORIZONTAL) {
            // Each side spot is 0.7844 blocks out from the log's centre and 0.30 below it. The
            // nearest free one that no other allay holds wins.
            final Vec3 at = new Vec3(centre.x + side.getStepX() * LOG_FORWARD, centre.y - LOG_UP,
                    centre.z + side.getStepZ() * LOG_FORWARD);
            if (!canOccupy(level, at) || isTakenByAnotherAllay(level, at)) continue;
            final double d2 = allay.position().distanceToSqr(at);
            if (d2 < best) { best = d2; spot = at; }
        }
        return spot;
    }

    private static float yawTowards(final Vec3 from, final Vec3 towards) {
        // Converts atan2 to degrees and subtracts 90, so a target straight along +Z gives atan2(1,
        // 0) = 90 and yaw 0.
        return (float) (net.minecraft.util.Mth.atan2(towards.z - from.z, towards.x - from.x) * (float) (180 / Math.PI)) - 90;
    }

    /** Removes the log and returns it as an item; a cut base is replanted now or marked for planting. */
    private ItemStack cutDown(final ServerLevel level, final BlockPos log, final boolean plantNow) {
        final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(log);
        final ItemStack item = new ItemStack(state.getBlock().asItem());
        level.levelEvent(2014, log, net.minecraft.world.level.block.Block.getId(state));
        level.setBlock(log, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_DESTROY, log,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(allay, state));
        wearTool(level);
        // The log leaves treeLogs and joins felled. Only a base leads to replanting; any other log
        // may fill a root hole instead.
        treeLogs.remove(log);
        com.renronix.allayfolks.colony.AllayUnlocks.count(allay, "logs_cut", 1);
        felled.add(log.immutable());
        if (treeBases.remove(log)) {
            if (settings.isOn(LumberjackSettings.REPLANT)) {
                // A deferred base is stored in plantAt for the planting scene after the finish
                // animation.
                if (plantNow) replant(level, log);
                else plantAt = log;
            }
        } else fillRootHole(level, log);
        return item;
    }

    @Override
    protected boolean tickWork(final ServerLevel level) {
        if (!holdsTool()) return false;
        if (searchCooldown > 0) searchCooldown--;
        // drop the tree if its wood has been switched off in the settings
        if (logBlock != null && settings.skips(logBlock)) {
            forgetTree();
            resetWork();
        }

        return switch (step) {
            case FIND -> tickFind(level);
            case STRIP -> tickStrip(level);
            case CUT -> tickCut(level);
        };
    }

    /**
     * Searches run at most once per 40 ticks, and not at all without a chest with room.
     */
    private boolean tickFind(final ServerLevel level) {
        if (searchCooldown > 0) return false;
        searchCooldown = 40;
        if (!hasChestWithRoom(level)) return false;
        // bases read from an older save are scanned into a tree now that a level is at hand
        if (!legacyBases.isEmpty()) {
            // Legacy bases are scanned without the natural-tree checks, and only once.
            final Tree upgraded = scanTree(level, legacyBases, false);
            legacyBases.clear();
            if (upgraded != null) adopt(upgraded);
        }
        pruneTree(level);
        if (treeLogs.isEmpty()) {
            forgetTree();
            // help a crewmate with its tree before looking for a new one
            if (!joinCrewmatesTree(level)) {
                final Tree tree = findTree(level);
                if (tree == null) { searchCooldown = NO_TREE_RETRY_TICKS; return false; }
                adopt(tree);
            }
        }
        leaves.clear();
        // Leaves are collected for the nearest trunk only; afterCut brings the allay back here for
        // the next trunk.
        leaves.addAll(collectLeaves(level, trunkLogs()));
        workTicks = 0;
        target = null;
        if (!leaves.isEmpty()) {
            step = Step.STRIP;
            targetSpot = canopySpot(level);
        } else step = Step.CUT;
        return true;
    }

    /** Takes over the tree of a crewmate whose tree lies in this allay's work zone. */
    private boolean joinCrewmatesTree(final ServerLevel level) {
        for (final LumberjackJob other : crewmates(LumberjackJob.class)) {
            if (other.treeLogs.isEmpty() || other.logBlock == null) continue;
            if (settings.skips(other.logBlock)) continue;
            // a tree without bases is placed by one of its logs
            final BlockPos aStandingLog = other.treeBases.isEmpty()
                    ? other.treeLogs.iterator().next()
                    : other.treeBases.iterator().next();
            if (!isInMyWorkZone(aStandingLog, TREE_SEARCH_HEIGHT)) continue;
            forgetTree();
            treeLogs.addAll(other.treeLogs);
            treeBases.addAll(other.treeBases);
            logBlock = other.logBlock;
            sapling = other.sapling;
            helping = true; // the owner of this tree strips from the top, this one from the bottom up
            pruneTree(level);
            if (!treeLogs.isEmpty()) return true;
            forgetTree();
        }
        return false;
    }

    private void adopt(final Tree tree) {
        forgetTree();
        treeLogs.addAll(tree.logs());
        treeBases.addAll(tree.bases());
        logBlock = tree.logBlock();
        sapling = tree.sapling();
    }

    private void forgetTree() {
        felled.clear();
        helping = false;
        treeLogs.clear();
        treeBases.clear();
        awkwardLogs.clear();
        retryRounds = 0;
        logBlock = null;
        trunk = null;
    }

    /** The logs belonging to the trunk nearest this allay, when the tree has several separate trunks. */
    private Set<BlockPos> trunkLogs() {
        if (treeBases.size() <= 1) return treeLogs;
        final Vec3 self = allay.position();
        // The trunk is chosen once and kept while its base is still in the tree, so the allay does
        // not switch trunks as it moves.
        if (trunk == null || !treeBases.contains(trunk)) {
            trunk = treeBases.stream().min(Comparator.comparingDouble(b -> Vec3.atCenterOf(b).distanceToSqr(self))).orElse(null);
        }
        // the bases connected to the chosen trunk
        final Set<BlockPos> mine = new HashSet<>();
        // trunk is never null here, since treeBases holds at least two entries.
        final Deque<BlockPos> queue = new ArrayDeque<>(List.of(trunk));
        while (!queue.isEmpty()) {
            final BlockPos base = queue.poll();
            if (!mine.add(base)) continue;
            for (final BlockPos other : treeBases) {
                if (mine.contains(other)) continue;
                // Bases within one block on every axis, diagonals included, belong to the same
                // trunk.
                if (Math.abs(other.getX() - base.getX()) <= 1 && Math.abs(other.getZ() - base.getZ()) <= 1
                        && Math.abs(other.getY() - base.getY()) <= 1) queue.add(other);
            }
        }
        // When every base is in one group, the whole tree is this trunk.
        if (mine.size() == treeBases.size()) return treeLogs;
        final Set<BlockPos> trunkLogs = new LinkedHashSet<>();
        for (final BlockPos log : treeLogs) {
            // Each log goes to the base nearest it horizontally, height ignored. Ties go to
            // whichever base the stream meets first.
            final BlockPos nearest = treeBases.stream().min(Comparator.comparingDouble(b -> sideways(b, log))).orElse(trunk);
            if (mine.contains(nearest)) trunkLogs.add(log);
        }
        return trunkLogs;
    }

    private static double sideways(final BlockPos root, final BlockPos log) {
        final double dx = root.getX() - log.getX();
        final double dz = root.getZ() - log.getZ();
        return dx * dx + dz * dz;
    }

    private void pruneTree(final Level level) {
        if (logBlock == null) { treeLogs.clear(); return; }
        // Unloaded positions are kept, so a tree half in unloaded chunks is not shortened.
        treeLogs.removeIf(pos -> level.isLoaded(pos) && !sameWood(logBlock, level.getBlockState(pos)));
    }

    private boolean tickStrip(final ServerLevel level) {
        if (leaves.isEmpty()) { step = Step.CUT; target = null; workTicks = 0; return true; }
        // The allay flies to the canopy spot for at most 300 ticks, then strips from wherever it
        // is.
        if (targetSpot != null && !isAt(targetSpot) && ++workTicks < 300) {
            allay.getLookControl().setLookAt(Vec3.atCenterOf(leaves.peekFirst()));
            flyTo(targetSpot);
            return true;
        }
        stopMoving();
        // Tool speed buys leaves at STRIP_SPEED_PER_LEAF per leaf. Speed 6 strips 2 leaves a tick;
        // speed 2 strips one every 1.5 ticks on average, with the remainder carried over.
        stripBudget += toolSpeed() / STRIP_SPEED_PER_LEAF;
        while (stripBudget >= 1 && !leaves.isEmpty()) {
            // the owner strips from the top, helpers from the bottom up
            final BlockPos leaf = helping ? leaves.pollLast() : leaves.pollFirst();
            final net.minecraft.world.level.block.state.BlockState leafState = level.getBlockState(leaf);
            // Blocks that are no longer natural foliage, such as leaves already gone, are dropped
            // without spending budget.
            if (!isNaturalFoliage(leafState)) continue;
            stripBudget--;
            allay.getLookControl().setLookAt(Vec3.atCenterOf(leaf));
            level.sendParticles(new net.minecraft.core.particles.BlockParticleOption(net.minecraft.core.particles.ParticleTypes.BLOCK, leafState),
                    leaf.getX() + 0.5, leaf.getY() + 0.5, leaf.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.05);
            lastLeaf = leafState;
            lastLeafPos = leaf;
            level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // the break sound of the last stripped leaf plays on the loop's blows
        if (lastLeaf != null && onSwingBlow(LEAF_LOOP, LEAF_BLOWS)) {
            final var sound = lastLeaf.getSoundType(level, lastLeafPos, allay);
            level.playSound(null, lastLeafPos, sound.getBreakSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                    sound.getVolume() * 0.8f, sound.getPitch() * 0.8f);
            lastLeaf = null;
        }
        lastChopTick = allay.tickCount;
        return true;
    }

    /** Length of the leaf stripping loop and the ticks its blows sound on. */
    private static final int LEAF_LOOP = JobPace.LUMBERJACK.t(28);
    private static final int[] LEAF_BLOWS = JobPace.LUMBERJACK.t(3, 8, 14);
    @Nullable private net.minecraft.world.level.block.state.BlockState lastLeaf;
    private BlockPos lastLeafPos = BlockPos.ZERO;

    private boolean tickCut(final ServerLevel level) {
        // A new target is picked when there is none, or when the current one is no longer this
        // tree's wood.
        if (target == null || logBlock == null || !sameWood(logBlock, level.getBlockState(target))) {
            pruneTree(level);
            // logs crewmates are cutting or finishing are left to them
            final Set<BlockPos> busy = new HashSet<>();
            for (final LumberjackJob other : crewmates(LumberjackJob.class)) {
                if (other.target != null) busy.add(other.target);
                if (other.finishLog != null) busy.add(other.finishLog);
            }
            final BlockPos next = highestLog(busy);
            // When every remaining log is busy with a crewmate, the allay waits in CUT and does
            // nothing this tick.
            if (next == null && treeLogs.stream().anyMatch(busy::contains)) return false;
            if (next == null) {
                if (treeLogs.isEmpty()) {
                    // With all logs gone, the foliage the cut logs left hanging is stripped once.
                    // Clearing felled makes the next empty pass forget the tree instead of
                    // looping.
                    final List<BlockPos> remaining = leftHanging(level, felled);
                    felled.clear();
                    if (!remaining.isEmpty()) {
                        leaves.clear(); leaves.addAll(remaining); step = Step.STRIP;
                        targetSpot = canopySpot(level); target = null; workTicks = 0; return true;
                    }
                    forgetTree();
                } else if (++retryRounds > MAX_RETRY_ROUNDS) {
                    // give up: logs not resting on another log are skipped from now on
                    treeLogs.stream().filter(log -> !level.getBlockState(log.below()).is(BlockTags.LOGS))
                            .forEach(this::skip);
                    forgetTree();
                } else {
                    awkwardLogs.clear(); // try the awkward logs again after a wait
                    searchCooldown = RETRY_DELAY_TICKS;
                }
                step = Step.FIND;
                target = null;
                return false;
            }
            target = next;
            // A free side spot allows the full chop animation facing the log. Otherwise the plain
            // chop runs from cutSpot, and with no spot at all the log is set aside.
            targetSpot = sideSpot(level, next);
            sceneSpot = targetSpot != null;
            if (sceneSpot) heldYaw = yawTowards(targetSpot, Vec3.atCenterOf(next));
            else targetSpot = cutSpot(level, next);
            startTicks = -1;
            workTicks = 0;
            if (targetSpot == null) { leaveForLater(); return true; }
        }
        // workTicks counts ticks without progress. It is reset on every chop and held at zero
        // through the opening animation, so GIVE_UP_TICKS only pass while flying or stuck.
        if (++workTicks > GIVE_UP_TICKS) { stopWorking(level); leaveForLater(); return true; }
        allay.getLookControl().setLookAt(Vec3.atCenterOf(target));
        // After 100 ticks, or when no spot touches the log, being within 5 blocks (25 squared) is
        // enough to chop.
        final boolean scripted = workTicks > 100 || spotBy(level, target) == null;
        final boolean close = allay.position().distanceToSqr(Vec3.atCenterOf(target)) <= 25;
        // within SCENE_REACH of the side spot counts as there
        if (!isAt(targetSpot) && !(scripted && close) && !(sceneSpot && allay.position().distanceToSqr(targetSpot) <= 4)) {
            flyTo(targetSpot);
            return true;
        }
        // If the allay chops without ever reaching the side spot, the chop falls back to the plain
        // one without scene.
        if (sceneSpot && startTicks < 0 && !isAt(targetSpot) && !(sceneSpot && allay.position().distanceToSqr(targetSpot) <= 4)) sceneSpot = false;
        // A log next to an allay home, or one that was placed, marks the log skipped and drops the
        // whole tree.
        if (isNearAllayHome(level, target) || PlacedBlocks.isPlacedLog(level, target)) {
            stopWorking(level);
            skip(target);
            forgetTree();
            step = Step.FIND;
            target = null;
            return false;
        }
        if (sceneSpot) {
            keepOn(targetSpot);
            useTool();
            // The opening animation runs once per log, before any workOn call; knocks sound on the
            // KNOCK_TICKS ticks.
            if (startTicks < 0) { startTicks = 0; allay.triggerAnim("chop_once", "chop_start"); }
            if (startTicks < START_TICKS) {
                // the axe knocks on the trunk during the opening animation
                for (final int knock : KNOCK_TICKS) {
                    if (startTicks == knock) {
                        final var sound = level.getBlockState(target).getSoundType(level, target, allay);
                        level.playSound(null, target, sound.getHitSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                                0.35f, sound.getPitch() * 1.3f);
                    }
                }
                startTicks++;
                workTicks = 0;
                return true;
            }
        }
        lastChopTick = allay.tickCount;
        workTicks = 0;
        // workOn returns true once the log is done; until then the body stays on the side spot.
        final boolean finished = workOn(level, target);
        if (sceneSpot) keepOn(targetSpot);
        if (!finished) return true;
        final BlockPos log = target;
        target = null;
        startTicks = -1;
        if (sceneSpot) {
            // the log is cut during the finish scene, at CRACK_TICKS
            finish = finishForTests >= 0 && finishForTests < FINISH_ANIMS.length ? finishForTests
                    : allay.getRandom().nextInt(FINISH_ANIMS.length);
            allay.triggerAnim("chop_once", FINISH_ANIMS[finish]);
            // Pushes the last chop far into the past so isSwinging is false during the finish
            // scene.
            lastChopTick = Integer.MIN_VALUE / 2;
            scene = Scene.FINISH;
            sceneTicks = 0;
            finishLog = log;
            heldAt = targetSpot;
            sceneSpot = false;
            return true;
        }
        // Without a scene the log is cut at once; a base is replanted now rather than marked for
        // the planting scene.
        final ItemStack item = cutDown(level, log, true);
        // A log block without an item gives an empty stack, which is not loaded.
        takeLoad(item.isEmpty() ? List.of() : List.of(item));
        afterCut();
        return true;
    }

    /** Once the chosen trunk's bases are cut, go back to FIND for the rest of the tree. */
    private void afterCut() {
        // Nothing happens when the tree is empty, no trunk was chosen or the trunk's base still
        // stands. Otherwise FIND runs at once and collects the leaves of the next trunk.
        if (treeLogs.isEmpty() || trunk == null || treeBases.contains(trunk)) return;
        step = Step.FIND;
        searchCooldown = 0;
    }

    /** Fills the hole a cut root log leaves in the ground with the surrounding soil. */
    private void fillRootHole(final ServerLevel level, final BlockPos cut) {
        final net.minecraft.world.level.block.state.BlockState base = level.getBlockState(cut.below());
        if (!isGround(base)) return;
        net.minecraft.world.level.block.state.BlockState soil = null;
        // bounded counts sides that are ground or still a log of this tree.
        int bounded = 0;
        for (final Direction side : Direction.Plane.HORIZONTAL) {
            final net.minecraft.world.level.block.state.BlockState neighbour = level.getBlockState(cut.relative(side));
            if (isGround(neighbour)) { soil = neighbour; bounded++; }
            else if (treeLogs.contains(cut.relative(side))) bounded++;
        }
        final boolean grassTop = isGround(level.getBlockState(cut.above()));
        // Ground above the cut refills it with the block below. Otherwise three or more bounded
        // sides fill it with the last soil seen: dirt on three sides and air on one gives dirt.
        if (grassTop) level.setBlock(cut, base, Block.UPDATE_ALL);
        else if (soil != null && bounded >= 3) level.setBlock(cut, soil, Block.UPDATE_ALL);
    }

    /** A spot to cut the log from: next to it if possible, else the nearest free spot within four blocks. */
    @Nullable
    private Vec3 cutSpot(final ServerLevel level, final BlockPos log) {
        final Vec3 footing = spotBy(level, log);
        if (footing != null) return footing;
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        // Candidates run 4 blocks each way sideways and up to 4 up. The distance test keeps them
        // within 4 blocks in a straight line; the nearest wins and the first found wins a tie.
        for (final BlockPos around : BlockPos.betweenClosed(log.offset(-4, 0, -4), log.offset(4, 4, 4))) {
            final Vec3 at = Vec3.atBottomCenterOf(around).add(0, 0.2, 0);
            final double dist = around.distSqr(log);
            if (dist >= bestDist) continue;
            if (dist > 16) continue;
            if (!canOccupy(level, at)) continue;
            bestDist = dist;
            best = at;
        }
        return best;
    }

    /** Sets the current target aside until the next retry round. */
    private void leaveForLater() {
        if (target != null) awkwardLogs.add(target);
        target = null;
    }

    /** The highest free log of this trunk, then of the whole tree. */
    @Nullable
    private BlockPos highestLog(final Set<BlockPos> busy) {
        final BlockPos fromTrunk = highestLog(trunkLogs(), busy);
        return fromTrunk != null ? fromTrunk : highestLog(treeLogs, busy);
    }

    @Nullable
    private BlockPos highestLog(final Set<BlockPos> logs, final Set<BlockPos> busy) {
        final BlockPos trunk = this.trunk != null ? this.trunk
                : (treeBases.isEmpty() ? null : treeBases.iterator().next());
        BlockPos best = null;
        for (final BlockPos log : logs) {
            if (awkwardLogs.contains(log) || busy.contains(log)) continue;
            // Higher logs first; on one level, the log farthest from the trunk base, so branch
            // tips go before the trunk.
            if (best == null || log.getY() > best.getY()
                    || (log.getY() == best.getY() && trunk != null
                        && log.distSqr(trunk) > best.distSqr(trunk))) best = log;
        }
        return best;
    }

    private void replant(final ServerLevel level, final BlockPos pos) {
        if (sapling == null) return;
        final net.minecraft.world.level.block.state.BlockState state = sapling.defaultBlockState();
        if (!level.getBlockState(pos).canBeReplaced() || !state.canSurvive(level, pos)) return;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        final var sound = state.getSoundType(level, pos, allay);
        level.playSound(null, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS, sound.getVolume(), sound.getPitch());
        level.gameEvent(net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos,
                net.minecraft.world.level.gameevent.GameEvent.Context.of(allay, state));
    }

    /** A free spot just above the canopy, over the top log. */
    @Nullable
    private Vec3 canopySpot(final Level level) {
        // The spot is over the top log, 1 to 3 blocks above the highest leaf; null if all three
        // are blocked.
        BlockPos top = highestLog(Set.of());
        if (top == null) top = leaves.isEmpty() ? null : leaves.peekFirst();
        if (top == null) return null;
        int maxLeafY = top.getY();
        for (final BlockPos l : leaves) maxLeafY = Math.max(maxLeafY, l.getY());
        for (int dy = 1; dy <= 3; dy++) {
            final Vec3 at = new Vec3(top.getX() + 0.5, maxLeafY + dy, top.getZ() + 0.5);
            if (canOccupy(level, at)) return at;
        }
        return null;
    }

    private record Tree(List<BlockPos> bases, List<BlockPos> logs, net.minecraft.world.level.block.Block logBlock, @Nullable net.minecraft.world.level.block.Block sapling) {}

    /** The nearest tree in the work zone whose base lies in the zone. */
    @Nullable
    private Tree findTree(final ServerLevel level) {
        final BlockPos centre = workCenter();
        final List<BlockPos> roots = new ArrayList<>();
        for (final BlockPos pos : BlockPos.betweenClosed(
                centre.offset(-workRadius(), -TREE_SEARCH_HEIGHT, -workRadius()),
                centre.offset(workRadius(), TREE_SEARCH_HEIGHT, workRadius()))) {
            if (!inWorkZone(centre, pos, TREE_SEARCH_HEIGHT) || !level.isLoaded(pos) || isSkipped(pos)) continue;
            final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            // Roots are logs of an allowed wood that do not stand on any log, so each tree is
            // entered from its bottom.
            if (state.is(BlockTags.LOGS) && !settings.skips(state.getBlock())
                    && !level.getBlockState(pos.below()).is(BlockTags.LOGS)
                    && !PlacedBlocks.isPlacedLog(level, pos)) {
                // Copied because BlockPos.betweenClosed reuses one mutable position.
                roots.add(pos.immutable());
            }
        }
        // Nearest roots to the work centre are scanned first, so the first tree accepted is the
        // nearest.
        roots.sort(Comparator.comparingDouble(p -> p.distSqr(centre)));
        // Logs reached by earlier scans are shared, so a root already swept into a rejected tree
        // is not scanned again.
        Set<BlockPos> scanned = new HashSet<>();
        for (int index = 0; index < roots.size(); index++) {
            if (scanned.contains(roots.get(index))) continue;
            // The cap counts every log reached so far, not roots, so one large rejected structure
            // can end the search.
            if (scanned.size() > MAX_LOGS_CHECKED) break;
            final Tree tree = scanTree(level, List.of(roots.get(index)), true, scanned);
            // A tree with no bases, such as a floating leftover, is accepted wherever it lies.
            if (tree != null && (tree.bases().isEmpty()
                    || tree.bases().stream().anyMatch(base -> inWorkZone(centre, base, TREE_SEARCH_HEIGHT)))) {
                return tree;
            }
            scanned.add(roots.get(index));
        }
        return null;
    }

    private Tree scanTree(final ServerLevel level, final List<BlockPos> roots, final boolean validate) {
        return scanTree(level, roots, validate, new HashSet<>());
    }

    /** Flood-fills the logs of one wood from the roots and checks that they form a natural tree;
     *  every log reached is added to {@code markScannedInto}. */
    @Nullable
    private Tree scanTree(final ServerLevel level, final List<BlockPos> roots, final boolean validate, final Set<BlockPos> markScannedInto) {
        final Set<BlockPos> logs = new HashSet<>();
        final Deque<BlockPos> queue = new ArrayDeque<>();
        net.minecraft.world.level.block.Block wood = null;
        for (final BlockPos root : roots) {
            final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(root);
            if (!state.is(BlockTags.LOGS)) continue;
            // Roots of another wood than the first log found are ignored, so one scan never mixes
            // woods.
            if (wood != null && !state.is(wood)) continue;
            wood = state.getBlock();
            if (logs.add(root)) queue.add(root);
        }
        if (wood == null) return null;
        final BlockPos seed = queue.peekFirst();
        int minX = seed.getX(), maxX = minX, minY = seed.getY(), maxY = minY, minZ = seed.getZ(), maxZ = minZ;
        while (!queue.isEmpty()) {
            final BlockPos log = queue.poll();
            // All 26 neighbours are followed, so branches that meet only at an edge or a corner
            // still join the same tree.
            for (final BlockPos next : BlockPos.betweenClosed(log.offset(-1, -1, -1), log.offset(1, 1, 1))) {
                if (logs.contains(next) || !level.isLoaded(next)) continue;
                if (!sameWood(wood, level.getBlockState(next))) continue;
                // BlockPos.betweenClosed reuses one mutable position, so every position that is
                // kept is copied first.
                final BlockPos immutable = next.immutable();
                markScannedInto.add(immutable);
                minX = Math.min(minX, immutable.getX());
                maxX = Math.max(maxX, immutable.getX());
                minY = Math.min(minY, immutable.getY());
                maxY = Math.max(maxY, immutable.getY());
                minZ = Math.min(minZ, immutable.getZ());
                maxZ = Math.max(maxZ, immutable.getZ());
                // Anything wider than 48 blocks, taller than 70 or with more than TREE_MAX_LOGS
                // logs is rejected rather than cut short, so a huge build is never taken for a
                // tree.
                if (maxX - minX > 48 || maxZ - minZ > 48 || maxY - minY > 70
                        || logs.size() >= TREE_MAX_LOGS) return null;
                logs.add(immutable);
                queue.add(immutable);
            }
        }
        // every face of the wood must touch foliage, natural blocks or more unplaced logs
        int treeLeaves = 0;
        final Map<net.minecraft.world.level.block.Block, Integer> kinds = new HashMap<>();
        for (final BlockPos log : logs) {
            // One placed log, one log beside an allay home, or one neighbour placed on wood
            // rejects the whole cluster.
            if (PlacedBlocks.isPlacedLog(level, log) || isNearAllayHome(level, log)) return null;
            for (final Direction side : Direction.values()) {
                final BlockPos next = log.relative(side);
                if (logs.contains(next)) continue;
                final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(next);
                if (PlacedBlocks.isPlacedOnWood(level, next)) return null;
                // Foliage is counted per face, so a leaf touching two logs counts twice towards
                // MIN_NATURAL_LEAVES.
                if (isNaturalFoliage(state)) { treeLeaves++; kinds.merge(state.getBlock(), 1, Integer::sum); }
                else if (!isNaturalNeighbor(state) && !(state.is(BlockTags.LOGS) && !PlacedBlocks.isPlacedLog(level, next))) return null;
            }
        }
        // bases are the lowest logs standing on solid ground
        List<BlockPos> bases = new ArrayList<>();
        for (final BlockPos log : logs) {
            // A log with a tree log below it is never a base, and neither is a log resting on
            // leaves, on a log of another wood or on a block without a sturdy top.
            if (logs.contains(log.below()) || !standsOnSomething(level, log)) continue;
            bases.add(log);
        }
        // The leaf test runs only when validating, and is skipped while sweepCheck asks for the
        // bare shape. A small floating leftover passes with fewer leaves.
        if (validate && treeLeaves < MIN_NATURAL_LEAVES && !sweepIgnoresLeaves && !isFloatingLeftover(level, logs)) return null;
        // prefer bases carrying at least two logs above them
        final List<BlockPos> planted = bases.stream().filter(base -> logs.contains(base.above()) && logs.contains(base.above(2))).toList();
        if (!planted.isEmpty()) bases = planted;
        // the most common touching foliage decides the sapling
        final net.minecraft.world.level.block.Block main = kinds.entrySet().stream()
                .max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
        return new Tree(bases, new ArrayList<>(logs), wood, saplingFor(main, wood));
    }

    /** The leaves belonging to these logs, up to LEAF_REACH steps out, highest first. */
    private static List<BlockPos> collectLeaves(final ServerLevel level, final Collection<BlockPos> logs) {
        final List<BlockPos> leaves = new ArrayList<>();
        final Map<BlockPos, Integer> reach = new HashMap<>();
        final Deque<BlockPos> queue = new ArrayDeque<>();
        for (final BlockPos log : logs) {
            for (final Direction side : Direction.values()) {
                final BlockPos next = log.relative(side);
                if (logs.contains(next) || reach.containsKey(next) || !level.isLoaded(next)) continue;
                // The first ring is foliage touching the logs, one step away.
                if (!ownsLeaf(level.getBlockState(next), 1)) continue;
                reach.put(next, 1);
                queue.add(next);
            }
        }
        while (!queue.isEmpty() && leaves.size() < MAX_LEAVES) {
            final BlockPos leaf = queue.poll();
            leaves.add(leaf);
            final int ring = reach.get(leaf);
            if (ring >= LEAF_REACH) continue;
            for (final Direction side : Direction.values()) {
                final BlockPos next = leaf.relative(side);
                if (reach.containsKey(next) || !level.isLoaded(next)) continue;
                if (!ownsLeaf(level.getBlockState(next), ring + 1)) continue;
                reach.put(next, ring + 1);
                queue.add(next);
            }
        }
        // Highest first: the owner polls from the front (top), a helper from the back (bottom).
        leaves.sort(Comparator.comparingInt(net.minecraft.core.Vec3i::getY).reversed());
        return leaves;
    }

    /**
     * Foliage around the felled logs that no remaining log within LEAF_REACH still supports,
     * highest first.
     */
    static List<BlockPos> leftHanging(final ServerLevel level, final Collection<BlockPos> felled) {
        if (felled.isEmpty()) return List.of();
        final Set<BlockPos> foliage = new HashSet<>();
        final Deque<BlockPos> queue = new ArrayDeque<>();
        final Map<BlockPos, Integer> seen = new HashMap<>();
        for (final BlockPos log : felled) {
            for (final Direction side : Direction.values()) {
                final BlockPos next = log.relative(side);
                if (seen.containsKey(next) || !level.isLoaded(next) || !isNaturalFoliage(level.getBlockState(next))) continue;
                seen.put(next, 1);
                queue.add(next);
            }
        }
        // The gathering stops at MAX_LEAVES, so in a very large canopy some hanging foliage is not
        // returned.
        while (!queue.isEmpty() && foliage.size() < MAX_LEAVES) {
            final BlockPos leaf = queue.poll();
            foliage.add(leaf);
            final int ring = seen.get(leaf);
            if (ring >= LEAF_REACH) continue;
            for (final Direction side : Direction.values()) {
                final BlockPos next = leaf.relative(side);
                if (seen.containsKey(next) || !level.isLoaded(next) || !isNaturalFoliage(level.getBlockState(next))) continue;
                seen.put(next, ring + 1);
                queue.add(next);
            }
        }
        if (foliage.isEmpty()) return List.of();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (final BlockPos leaf : foliage) {
            minX = Math.min(minX, leaf.getX()); minY = Math.min(minY, leaf.getY()); minZ = Math.min(minZ, leaf.getZ());
            maxX = Math.max(maxX, leaf.getX()); maxY = Math.max(maxY, leaf.getY()); maxZ = Math.max(maxZ, leaf.getZ());
        }
        final Map<BlockPos, Integer> supported = new HashMap<>();
        final Deque<BlockPos> supportedQueue = new ArrayDeque<>();
        // The box around the gathered foliage grows by LEAF_REACH + 1, so logs just outside it,
        // such as a neighbouring tree's, still give support.
        final int wideCore = LEAF_REACH + 1;
        for (final BlockPos log : BlockPos.betweenClosed(minX - wideCore, minY - wideCore, minZ - wideCore, maxX + wideCore, maxY + wideCore, maxZ + wideCore)) {
            if (!level.isLoaded(log) || !level.getBlockState(log).is(BlockTags.LOGS)) continue;
            for (final Direction side : Direction.values()) {
                final BlockPos next = log.relative(side);
                // Support passes through persistent leaves too (holdsLeaves), so foliage touching
                // player-placed leaves that lead back to a log is left alone.
                if (supported.containsKey(next) || !level.isLoaded(next) || !holdsLeaves(level.getBlockState(next))) continue;
                // Copied because the loop position comes from BlockPos.betweenClosed, which reuses
                // one mutable position.
                supported.put(next.immutable(), 1);
                supportedQueue.add(next.immutable());
            }
        }
        while (!supportedQueue.isEmpty()) {
            final BlockPos leaf = supportedQueue.poll();
            final int ring = supported.get(leaf);
            if (ring >= LEAF_REACH) continue;
            for (final Direction side : Direction.values()) {
                final BlockPos next = leaf.relative(side);
                if (supported.containsKey(next) || !level.isLoaded(next) || !holdsLeaves(level.getBlockState(next))) continue;
                supported.put(next, ring + 1);
                supportedQueue.add(next);
            }
        }
        final List<BlockPos> remaining = new ArrayList<>();
        for (final BlockPos leaf : foliage) if (!supported.containsKey(leaf)) remaining.add(leaf);
        remaining.sort(Comparator.comparingInt(net.minecraft.core.Vec3i::getY).reversed());
        return remaining;
    }

    /** Support from a log passes through any leaves as well as natural foliage. */
    private static boolean holdsLeaves(final net.minecraft.world.level.block.state.BlockState state) {
        return state.is(BlockTags.LEAVES) || isNaturalFoliage(state);
    }

    /** Natural foliage reached in this many steps, unless its own decay distance says it is closer to another log. */
    private static boolean ownsLeaf(final net.minecraft.world.level.block.state.BlockState state, final int ring) {
        if (!isNaturalFoliage(state)) return false;
        if (!state.hasProperty(LeavesBlock.DISTANCE)) return true;
        // A leaf whose decay distance is 2 but is reached at step 3 lies nearer another log and is
        // left to that tree.
        return ring <= state.getValue(LeavesBlock.DISTANCE);
    }

    /** Whether an allay home entrance is within HOME_SAFE_DISTANCE of the position. */
    private static boolean isNearAllayHome(final Level level, final BlockPos pos) {
        for (final BlockPos near : BlockPos.betweenClosed(
                pos.offset(-HOME_SAFE_DISTANCE, -HOME_SAFE_DISTANCE, -HOME_SAFE_DISTANCE),
                pos.offset(HOME_SAFE_DISTANCE, HOME_SAFE_DISTANCE, HOME_SAFE_DISTANCE))) {
            if (level.isLoaded(near) && level.getBlockState(near).getBlock()
                    instanceof com.renronix.allayfolks.block.AllayHomeEntrance) return true;
        }
        return false;
    }

    /** Tagged tree foliage, or leaves that are not persistent (not placed by a player). */
    private static boolean isNaturalFoliage(final net.minecraft.world.level.block.state.BlockState state) {
        if (state.is(ModTags.Blocks.TREE_FOLIAGE)) return true;
        if (!(state.getBlock() instanceof LeavesBlock) && !state.is(BlockTags.LEAVES)) return false;
        return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
    }

    /** The same block, or a log of the same wood family (stripped, wood and stem forms included). */
    private static boolean sameWood(final net.minecraft.world.level.block.Block wood, final net.minecraft.world.level.block.state.BlockState state) {
        if (state.is(wood)) return true;
        // "minecraft:stripped_oak_log" and "minecraft:oak_wood" both give "minecraft:oak", so
        // stripped and wood forms count as the same tree.
        return state.is(BlockTags.LOGS) && woodName(wood).equals(woodName(state.getBlock()));
    }

    /** The block's id with "stripped_" and its log, wood, stem or hyphae suffix removed. */
    static String woodName(final net.minecraft.world.level.block.Block block) {
        final var key = BuiltInRegistries.BLOCK.getKey(block);
        // Every "stripped_" in the path is removed, not only a leading one.
        final String wood = key.getPath().replace("stripped_", "");
        for (final String form : new String[] { "_log", "_wood", "_stem", "_hyphae" }) {
            if (wood.endsWith(form)) return key.getNamespace() + ":" + wood.substring(0, wood.length() - form.length());
        }
        return key.getNamespace() + ":" + wood;
    }

    /** Soil a tree grows from: dirt, nylium, mangrove roots or tagged tree ground. */
    private static boolean isGround(final net.minecraft.world.level.block.state.BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.NYLIUM) || state.is(Blocks.MANGROVE_ROOTS)
                || state.is(Blocks.MUDDY_MANGROVE_ROOTS) || state.is(ModTags.Blocks.TREE_GROUND);
    }

    /** Whether the log rests on a sturdy block that is neither a log nor leaves. */
    private static boolean standsOnSomething(final ServerLevel level, final BlockPos log) {
        final net.minecraft.world.level.block.state.BlockState below = level.getBlockState(log.below());
        return !below.is(BlockTags.LOGS) && !below.is(BlockTags.LEAVES) && below.isFaceSturdy(level, log.below(), Direction.UP);
    }

    /**
     * A small cluster of logs, outside any structure, touching only foliage, replaceable or
     * non-colliding blocks: left over from a tree and fine to cut without leaves.
     */
    private static boolean isFloatingLeftover(final ServerLevel level, final Set<BlockPos> logs) {
        if (logs.size() > MAX_FLOATING_LOGS) return false;
        for (final BlockPos log : logs) {
            if (level.structureManager().getStructureWithPieceAt(log, structure -> true).isValid()) return false;
            for (final Direction side : Direction.values()) {
                final BlockPos next = log.relative(side);
                final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(next);
                if (logs.contains(next) || isNaturalFoliage(state) || state.canBeReplaced()) continue;
                if (!state.getCollisionShape(level, next).isEmpty()) return false;
            }
        }
        return true;
    }

    /** Blocks a natural tree may touch; modded blocks count unless tagged as man-made. */
    private static boolean isNaturalNeighbor(final net.minecraft.world.level.block.state.BlockState state) {
        final var block = state.getBlock();
        // For blocks outside the "minecraft" namespace the attachments tag wins; otherwise they
        // count as natural unless tagged man-made.
        if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("minecraft")) {
            return state.is(ModTags.Blocks.TREE_ATTACHMENTS) || !state.is(ModTags.Blocks.TREE_MAN_MADE);
        }
        return state.isAir() || state.canBeReplaced() || state.is(ModTags.Blocks.TREE_ATTACHMENTS)
                || state.is(BlockTags.LEAVES) || state.is(ModTags.Blocks.TREE_FOLIAGE)
                || block instanceof VegetationBlock || block instanceof CocoaBlock || state.is(Blocks.VINE)
                || state.is(Blocks.MOSS_CARPET)
                || block instanceof BeehiveBlock && state.is(Blocks.BEE_NEST)
                || isGround(state) || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER) || state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.MANGROVE_ROOTS)
                || state.is(Blocks.MUD) || state.is(Blocks.FARMLAND) || state.is(Blocks.DIRT_PATH);
    }

    /** The sapling for a tree: found by the name of its leaves first, then of its log. */
    @Nullable
    private static net.minecraft.world.level.block.Block saplingFor(
            @Nullable final net.minecraft.world.level.block.Block leaves,
            final net.minecraft.world.level.block.Block wood) {
        if (leaves == Blocks.NETHER_WART_BLOCK) return Blocks.CRIMSON_FUNGUS;
        if (leaves == Blocks.WARPED_WART_BLOCK) return Blocks.WARPED_FUNGUS;
        if (leaves != null) {
            // "oak_leaves" gives "oak_sapling", "mangrove_leaves" gives "mangrove_propagule", and
            // the empty suffix turns "azalea_leaves" into "azalea".
            final net.minecraft.world.level.block.Block found = saplingByName(leaves, "_leaves", "_sapling", "_propagule", "");
            if (found != null) return found;
        }
        for (final String bark : new String[] { "_log", "_stem", "_wood" }) {
            // "crimson_stem" gives "crimson_fungus" when the leaves named no sapling.
            final net.minecraft.world.level.block.Block found = saplingByName(wood, bark, "_sapling", "_propagule", "_fungus");
            if (found != null) return found;
        }
        return null;
    }

    /** Swaps the suffix of the block's id for each candidate and returns the first other block that exists. */
    @Nullable
    private static net.minecraft.world.level.block.Block saplingByName(
            final net.minecraft.world.level.block.Block block, final String from, final String... toEach) {
        final var id = BuiltInRegistries.BLOCK.getKey(block);
        if (!id.getPath().endsWith(from)) return null;
        final String stem = id.getPath().substring(0, id.getPath().length() - from.length());
        for (final String to : toEach) {
            final var sapling = net.minecraft.resources.Identifier.fromNamespaceAndPath(id.getNamespace(), stem + to);
            final net.minecraft.world.level.block.Block found = BuiltInRegistries.BLOCK.getOptional(sapling).orElse(null);
            // Air and the block itself are never returned.
            if (found != null && found != net.minecraft.world.level.block.Blocks.AIR && found != block) return found;
        }
        return null;
    }

    @Override
    protected void saveWork(final CompoundTag tag) {
        // Only the item id is saved, so the caught log comes back as a single item.
        if (!cutLog.isEmpty()) tag.putString("CutLog", BuiltInRegistries.ITEM.getKey(cutLog.getItem()).toString());
        if (plantAt != null) {
            tag.putLong("PlantAt", plantAt.asLong());
            if (sapling != null) tag.putString("Sapling", BuiltInRegistries.BLOCK.getKey(sapling).toString());
        }
        // Without a tree only the caught log and the pending planting survive a save.
        if (treeLogs.isEmpty() || logBlock == null) return;
        tag.putLongArray("TreeLogs", treeLogs.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putLongArray("TreeTrunk", treeBases.stream().mapToLong(BlockPos::asLong).toArray());
        tag.putString("Wood", BuiltInRegistries.BLOCK.getKey(logBlock).toString());
        if (sapling != null) tag.putString("Sapling", BuiltInRegistries.BLOCK.getKey(sapling).toString());
    }

    @Override
    protected void loadWork(final CompoundTag tag) {
        // Loading replaces the current tree instead of merging into it.
        forgetTree();
        final net.minecraft.resources.Identifier cutKey = net.minecraft.resources.Identifier.tryParse(tag.getStringOr("CutLog", ""));
        cutLog = tag.contains("CutLog") && cutKey != null
                ? BuiltInRegistries.ITEM.getOptional(cutKey).map(ItemStack::new).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        // getLongOr's default of 0 is never used, since the key was checked first.
        plantAt = tag.contains("PlantAt") ? BlockPos.of(tag.getLongOr("PlantAt", 0)) : null;
        legacyBases.clear();
        for (final long packed : tag.getLongArray("TreeLogs").orElse(new long[0])) treeLogs.add(BlockPos.of(packed));
        for (final long packed : tag.getLongArray("TreeTrunk").orElse(new long[0])) treeBases.add(BlockPos.of(packed));
        logBlock = blockById(tag.getStringOr("Wood", ""));
        sapling = blockById(tag.getStringOr("Sapling", ""));
        // older saves stored only "TreeBases"; they are scanned into a tree in tickFind
        if (treeLogs.isEmpty() && tag.contains("TreeBases")) {
            for (final net.minecraft.nbt.Tag root : tag.getListOrEmpty("TreeBases")) {
                // Each old entry is wrapped under "Pos" so BlockPos.CODEC can read it; entries
                // that fail to decode are dropped.
                final CompoundTag bare = new CompoundTag();
                bare.put("Pos", root);
                bare.read("Pos", BlockPos.CODEC).ifPresent(legacyBases::add);
            }
        }
    }

    @Nullable
    private static net.minecraft.world.level.block.Block blockById(final String id) {
        final net.minecraft.resources.Identifier key = net.minecraft.resources.Identifier.tryParse(id);
        // An empty or unparsable id, or one not in the registry, gives null.
        return key == null || id.isEmpty() ? null : BuiltInRegistries.BLOCK.getOptional(key).orElse(null);
    }
}
