package com.renronix.allayfolks.entity.job;

import com.renronix.allayfolks.Config;
import com.renronix.allayfolks.compat.QuarkStonelings;
import com.renronix.allayfolks.compat.QuarkToretoises;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.CompanionTeleports;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Miner: finds ore veins around its owner or its home, mines them and hands the ore over. */
public class MinerJob extends AllayJob {

    private int scanRadius;
    /** Open blocks the cave scan walks per tick. */
    private static final int SCAN_AIR_PER_TICK = 4000;
    private int scanUp;
    private int scanDown;
    private static final int RESCAN_TICKS = 100;
    private static final int MAX_VEIN = 48;
    private static final double MINE_REACH = 2.2;
    private static final double HAND_OVER_DISTANCE = 2.5;
    private static final double BACK_DISTANCE = 6.0;
    private static final float DELIVER_SPEED = 1.5F;
    private static final int UNREACHABLE_TICKS = 600;
    private static final int BLOCKED_TICKS = 30;
    private static final double TUNNEL_RANGE = 4.0;
    private static final int MAX_DUG = 6;
    private static final int RECHECK_ROUTE_TICKS = 40;

    private enum Stage { FOLLOWING, SCANNING, MINING, DELIVERING }

    private Stage stage = Stage.FOLLOWING;
    private boolean hadTool;
    /** Working the home area rather than following the owner. */
    private boolean atHome;
    /** Whether a scan that finds nothing should say so. */
    private boolean announceNothing;
    private int scanCooldown;
    private @Nullable BlockPos scanCenter;
    /** The connected open blocks found by the last scan. */
    private final LongOpenHashSet cave = new LongOpenHashSet();
    private final LongArrayFIFOQueue scanQueue = new LongArrayFIFOQueue();
    private @Nullable BlockPos scanBest;
    private int scanBestRank;
    private double scanBestDistance;

    private final Set<BlockPos> vein = new LinkedHashSet<>();
    /** The block being broken or flown to. */
    private @Nullable BlockPos target;
    /** An open spot to hover at instead of driving into the wall. Null means tunnel. */
    private @Nullable Vec3 targetSpot;
    private int targetTicks;
    /** Whether the spot was chosen close enough for its path to be checked. */
    private boolean spotChecked;
    /** Flying straight in because there is no open way there. */
    private boolean tunneling;
    private int dug;
    /** Closest approach to target, for detecting that the flight path isn't getting there. */
    private double closest;
    private int noProgressTicks;
    private boolean detoured;
    private int sentMarks;
    /** What was found, to report to the owner; cleared once sent. */
    private @Nullable Component announce;
    /**
     * Starts at half of Integer.MIN_VALUE so that tickCount minus it cannot overflow. With
     * MIN_VALUE itself, tickCount 5 minus MIN_VALUE wraps negative and isSwinging would read true
     * before any work.
     */
    private int lastWorkTick = Integer.MIN_VALUE / 2;
    private static final int SWING_TICKS = JobPace.FULL.t(10);
    private static final int SWING_GRACE_TICKS = JobPace.FULL.t(12);
    private static final double PATH_CHECK_DISTANCE = 10.0;
    private static final double SWING_REACH = 1.35;
    private final Set<BlockPos> unreachable = new HashSet<>();
    private int experience;
    /** Animation ticks of the mining stories. */
    private static final int SPOT_TICKS = JobPace.MINER.t(20);
    private static final int WOW_TICKS = JobPace.MINER.t(40);
    private static final int WOW_CAUGHT = JobPace.MINER.t(3);
    private static final int WOW_RAISED = JobPace.MINER.t(14);
    private static final int WOW_HUGGED = JobPace.MINER.t(31);
    private final MinerSettings settings = new MinerSettings();
    private int lastMinerTick = Integer.MIN_VALUE;

    public static boolean isMinerTool(ItemStack stack) {
        return stack.is(ItemTags.PICKAXES);
    }

    public static double leash() {
        return Config.minerRange();
    }

    public MinerJob(AbstractModAllay allay) {
        super(allay);
    }

    @Override
    public boolean isTool(ItemStack stack) {
        return isMinerTool(stack);
    }

    @Override
    public boolean needsChest() {
        return false;
    }

    @Override
    public boolean worksInRain() {
        return true;
    }

    @Override
    public boolean usesWorkChest() {
        return true;
    }

    @Override
    public String id() {
        return "miner";
    }

    @Override
    protected String saveTag() {
        return "Miner";
    }

    /** Blocks are broken by the miner's own work loop, not by the base swing. */
    @Override
    protected void strike() {}

    @Override
    protected int swingInterval() {
        return SWING_TICKS;
    }

    /** Whether the miner worked within the last swing, with a little grace. */
    public boolean isSwinging() {
        // Grace of SWING_GRACE_TICKS after the last work tick keeps the swing showing between
        // strikes.
        return holdsTool() && allay.tickCount - lastWorkTick <= SWING_GRACE_TICKS;
    }

    @Override
    protected int blowEvery() {
        return SWING_TICKS;
    }

    private static final int IMPACT_TICKS = JobPace.FULL.t(2);

    @Override
    protected boolean strikesNow(int progress) {
        return onSwingBlow(SWING_TICKS, IMPACT_TICKS);
    }

    @Override
    protected boolean hitsOnFinish() {
        return true;
    }

    public static final int START_TICKS = JobPace.MINER.t(44);
    /** Ticks of the start story at which the ore is tapped. */
    private static final int[] TAP_TICKS = JobPace.MINER.t(8, 12);
    private static final int GLINT_TICKS = JobPace.MINER.t(33);
    /** One is chosen per mined ore. */
    public static final String[] FINISH_ANIMS = {"mine_catch", "mine_polish", "mine_blow", "mine_bonk"};
    public static final int[] FINISH_TICKS = JobPace.MINER.t(36, 44, 40, 40);
    // Per finish animation (catch, polish, blow, bonk): when the pickup sound plays.
    private static final int[] CAUGHT_TICKS = JobPace.MINER.t(10, 10, 10, 20);
    private static final int BONK_TICKS = JobPace.MINER.t(8);
    private static final int DONE_TICKS = JobPace.MINER.t(30);
    private static final int DONE_FLICK = JobPace.MINER.t(17);
    public static final String[] DONE_ANIMS = {"mine_done", "mine_done_pat", "mine_done_stretch"};
    public static final int[] DONE_ANIM_TICKS = {MinerJob.DONE_TICKS, JobPace.MINER.t(38), JobPace.MINER.t(36)};
    // Test dials for force-choosing the animations.
    public static int finishForTests = -1;
    public static int doneForTests = -1;
    /** The tick of a finish story at which the ore breaks. */
    public static final int CRACK_TICKS = JobPace.MINER.t(2);

    private @Nullable String story;
    private int storyLength;
    private int storyTicks;
    /** Where to look during the story. */
    private @Nullable Vec3 storyLook;
    private boolean endsVein;
    private @Nullable BlockPos startedOn;
    private @Nullable BlockPos finishOre;
    private int finish = -1;
    private @Nullable Vec3 heldAt;
    private float heldYaw;
    private boolean rareVein;
    private int veinOres;

    /** The miner's pick-facing direction: 0 level, 1 up, 2 down. */
    private int aim = AIM_LEVEL;
    private static final double AIM_STEEP = 40.0;
    public static final int AIM_LEVEL = 0;
    public static final int AIM_UP = 1;
    public static final int AIM_DOWN = 2;
    /** Resting hold while a vein-ending story plays. */
    public static final int RESTING = 3;

    public int mineAction() {
        // While a vein-ending story plays, the resting hold replaces the aim.
        return endsVein && storyTicks > 0 ? RESTING : aim;
    }

    /** The story animation playing now, else null. */
    public @Nullable String story() {
        return storyTicks > 0 ? story : null;
    }

    /** The aim for something this far up and this far aside: up or down past the threshold, else level. */
    public static int aimAt(double up, double aside) {
        // atan2 with a non-negative aside gives -90 to 90 degrees. For example, up 1 and aside 1
        // is 45 degrees, which aims up; up 1 and aside 2 is about 26.6 degrees, which stays level.
        double steep = Math.toDegrees(Math.atan2(up, aside));
        return steep >= AIM_STEEP ? AIM_UP : steep <= -AIM_STEEP ? AIM_DOWN : AIM_LEVEL;
    }

    private void aimAt(BlockPos pos) {
        Vec3 from = allay.position().add(0.0, allay.getBbHeight() / 2.0, 0.0);
        Vec3 to = Vec3.atCenterOf(pos);
        aim = aimAt(to.y - from.y, Math.sqrt((to.x - from.x) * (to.x - from.x) + (to.z - from.z) * (to.z - from.z)));
    }

    /** Whether the miner may start swinging from where it is. */
    private boolean closeEnoughToSwing(BlockPos pos) {
        // Without a hover spot, or while tunneling, reach alone decides. At a spot, the body's
        // middle must be within SWING_REACH of the block's center.
        return targetSpot == null || tunneling || allay.position().add(0.0, allay.getBbHeight() / 2.0, 0.0)
                .distanceToSqr(Vec3.atCenterOf(pos)) <= SWING_REACH * SWING_REACH;
    }

    private void startStory(String animation, int ticks, @Nullable Vec3 look, boolean endsVein) {
        story = animation;
        storyLength = ticks;
        storyTicks = ticks;
        storyLook = look;
        this.endsVein = endsVein;
        allay.triggerAnim("mine_once", animation);
    }

    /** Holds the miner still and plays out the running story; false when none is running. */
    private boolean tickStory(ServerLevel level) {
        if (storyTicks <= 0) {
            return false;
        }
        lastMinerTick = allay.tickCount;
        stopMoving();
        if (holdsTool()) {
            useTool();
        }
        if (heldAt != null) {
            keepOn(heldAt);
        }
        if (storyLook != null) {
            allay.getLookControl().setLookAt(storyLook);
        }
        int step = storyLength - storyTicks;
        double x = allay.getX();
        double y = allay.getY();
        double z = allay.getZ();
        // The up and down variants share their base name's ticks, so they are compared without the
        // suffix.
        String side = story == null ? "" : story.replace("_up", "").replace("_down", "");
        BlockPos ore = finishOre != null ? finishOre : startedOn;
        if ("mine_start".equals(side) && ore != null) {
            BlockState state = level.getBlockState(ore);
            if (step == TAP_TICKS[0] || step == TAP_TICKS[1]) {
                net.minecraft.world.level.block.SoundType sound = state.getSoundType(level, ore, allay);
                level.playSound(null, ore, sound.getHitSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                        sound.getVolume() * 0.3F, sound.getPitch() * 1.2F);
            } else if (step == GLINT_TICKS) {
                Vec3 face = nearFace(ore);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WAX_ON,
                        face.x, face.y, face.z, 3, 0.15, 0.15, 0.15, 0);
                level.playSound(null, ore, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.8F);
            }
        } else if (finish >= 0 && finishOre != null) {
            // The ore breaks partway through the finish story. resetWork clears the target, so the
            // next vein block is picked once the story ends.
            if (step == CRACK_TICKS) {
                BlockState state = level.getBlockState(finishOre);
                if (!Ores.isOre(state)) {
                    cutStoryShort(); // the ore is gone already
                    return false;
                }
                Player owner = allay.getOwner() instanceof Player player ? player : null;
                ItemStack got = breakBlock(level, finishOre, owner);
                allay.setCatch(got);
                resetWork();
            } else if (step == BONK_TICKS && finish == 3) {
                level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.5F, 1.6F);
            } else if (step == CAUGHT_TICKS[finish]) {
                level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.4F, 1.4F);
            }
        }
        if ("mine_wow".equals(story)) {
            if (step == WOW_CAUGHT) {
                level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1, 1.4F);
            } else if (step >= WOW_RAISED && step < WOW_HUGGED && step % 3 == 0) {
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WAX_ON,
                        x, y + 0.75, z, 2, 0.2, 0.15, 0.2, 0);
            }
        } else if ("mine_done".equals(story) && step == DONE_FLICK) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SPLASH,
                    x, y + 0.5, z, 4, 0.15, 0.05, 0.15, 0);
        }
        // The story ends on the tick its last step plays, and finishStory may end the vein.
        if (--storyTicks <= 0) {
            finishStory();
        }
        return true;
    }

    private void finishStory() {
        storyTicks = 0;
        story = null;
        storyLook = null;
        heldAt = null;
        finish = -1;
        finishOre = null;
        allay.setCatch(ItemStack.EMPTY);
        // Cleared before finishVein so the vein end runs once.
        if (endsVein) {
            endsVein = false;
            finishVein();
        }
    }

    /** Ends the story right away if it is still running. */
    private void cutStoryShort() {
        if (storyTicks > 0) {
            allay.stopTriggeredAnim("mine_once", null);
            finishStory();
        }
    }

    /** Keeps the miner at the spot it holds during a story, easing toward it rather than snapping. */
    private void keepOn(Vec3 spot) {
        Vec3 here = allay.position();
        // Eases 40% of the way each tick and snaps once within 0.01, so the miner settles instead
        // of jumping.
        Vec3 to = here.distanceTo(spot) < 0.01 ? spot : here.lerp(spot, 0.4);
        allay.setPos(to.x, to.y, to.z);
        allay.setDeltaMovement(Vec3.ZERO);
        allay.setYRot(heldYaw);
        allay.setYBodyRot(heldYaw);
        allay.setYHeadRot(heldYaw);
    }

    /** A point just outside the ore's face nearest the miner. */
    private Vec3 nearFace(BlockPos ore) {
        Vec3 middle = Vec3.atCenterOf(ore);
        Vec3 to = allay.position().add(0.0, allay.getBbHeight() / 2.0, 0.0).subtract(middle);
        Direction side = Direction.getApproximateNearest(to.x, to.y, to.z);
        // 0.52 puts the point just past the block's half-width of 0.5, outside the face.
        return middle.add(side.getStepX() * 0.52, side.getStepY() * 0.52, side.getStepZ() * 0.52);
    }

    /** Picks the up, down or level variant of a story for this ore and where the miner holds still while it plays. */
    private String holdFor(BlockPos ore) {
        heldAt = null;
        Vec3 spot = targetSpot;
        // The spot is used only when the miner is within one block of it (squared distance 1.0).
        if (spot != null && !tunneling && allay.position().distanceToSqr(spot) <= 1.0) {
            BlockPos air = BlockPos.containing(spot);
            if (air.equals(ore.below())) {
                heldAt = spot;
                heldYaw = allay.getYRot();
                return "_up";
            }
            if (air.equals(ore.above())) {
                heldAt = spot;
                heldYaw = allay.getYRot();
                return "_down";
            }
            if (air.getY() == ore.getY()) {
                heldAt = spot;
                Vec3 middle = Vec3.atCenterOf(ore);
                // Converts the direction to the ore into yaw, where 0 faces +Z. For example, an
                // ore straight at +Z gives atan2(1, 0) = 90 degrees, minus 90, which is 0.
                heldYaw = (float) (Mth.atan2(middle.z - spot.z, middle.x - spot.x) * Mth.RAD_TO_DEG) - 90.0F;
                return "";
            }
        }
        heldYaw = allay.getYRot();
        heldAt = allay.position();
        return aim == AIM_UP ? "_up" : aim == AIM_DOWN ? "_down" : "";
    }

    /** The ore of the finish story while it plays, else null. */
    public @Nullable BlockPos finishingOre() {
        return storyTicks > 0 ? finishOre : null;
    }

    private void finishVein() {
        vein.clear();
        veinOres = 0;
        toretoise = null;
        // Home work goes straight back to idle; owner work carries the haul to the owner.
        stage = atHome ? Stage.FOLLOWING : Stage.DELIVERING;
        scanCooldown = 0;
    }

    @Override
    protected boolean tickAfterWork(ServerLevel level) {
        // Stories of home work are played here. Owner work plays them inside tickMining.
        return atHome && tickStory(level);
    }

    @Override
    protected boolean tickWork(ServerLevel level) {
        switchTo(true, level);
        // A skipped tick means the mining ticks were interrupted, so any half-broken block and the
        // current target are dropped rather than resumed.
        if (allay.tickCount != lastMinerTick + 1) {
            stopWorking(level);
            resetWork();
        }
        lastMinerTick = allay.tickCount;
        if (!enabled() || !holdsTool()) {
            if (stage != Stage.FOLLOWING) {
                giveUpVein(level);
                stage = Stage.FOLLOWING;
            }
            return false;
        }
        keepAreaRunning(level);
        switch (stage) {
            case SCANNING -> {
                allay.getNavigation().stop();
                allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                tickScan(level, null);
                return true;
            }
            case MINING -> {
                return tickMining(level, null);
            }
            default -> {
                stage = Stage.FOLLOWING;
                if (--scanCooldown <= 0) {
                    startScan(null);
                }
                return false;
            }
        }
    }

    /** Keeps the miner's chunk loaded while it scans or mines the home area with a player nearby. */
    private void keepAreaRunning(ServerLevel level) {
        BlockPos home = workCenter();
        if (home == null || stage != Stage.SCANNING && stage != Stage.MINING) {
            return;
        }
        // For example, a simulation distance of 10 gives 160 blocks, and 6 gives 96, which is
        // raised to 128.
        double range = Math.max(level.getServer().getPlayerList().getSimulationDistance() * 16.0, 128.0);
        if (level.hasNearbyAlivePlayer(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5, range)) {
            CompanionTeleports.holdChunk(allay);
        }
    }

    /** Whether a block lies in the area the home scan may dig. */
    private boolean inHomeArea(BlockPos pos) {
        BlockPos home = workCenter();
        if (home == null) {
            return false;
        }
        int dx = pos.getX() - home.getX();
        int dz = pos.getZ() - home.getZ();
        int dy = pos.getY() - home.getY();
        // A vertical cylinder of radius 64 around home, reaching 64 blocks up and 64 down.
        return dx * dx + dz * dz <= HOME_RADIUS * HOME_RADIUS && dy <= HOME_UP && -dy <= HOME_DOWN;
    }

    public static final int HOME_RADIUS = 64;
    public static final int HOME_DOWN = 64;
    public static final int HOME_UP = 64;

    @Override
    public BlockPos workCenter() {
        return allay.getHomePos();
    }

    @Override
    public JobSettings.Area settingsArea() {
        BlockPos home = workCenter();
        if (atHome && home != null) {
            return new JobSettings.Area(home, HOME_RADIUS, HOME_DOWN, HOME_UP);
        }
        int search = Config.minerSearch();
        return new JobSettings.Area(allay.blockPosition(), search, search, search);
    }

    @Override
    public double workLeash() {
        // About 90.5 blocks: the diagonal of the home radius and depth.
        return Math.sqrt(HOME_RADIUS * HOME_RADIUS + HOME_DOWN * HOME_DOWN);
    }

    @Override
    protected boolean popsToChestWhenLost() {
        return true;
    }

    /** New home scans wait this long after one that found nothing. */
    private static final int RESCAN_HOME_TICKS = 600;

    /** Switching between home work and owner work drops everything from the other one. */
    private void switchTo(boolean home, ServerLevel level) {
        if (atHome == home) {
            return;
        }
        atHome = home;
        giveUpVein(level);
        unreachable.clear();
        scanCooldown = 0;
        announceNothing = home;
        // Leaving home work with load or experience delivers it to the owner first.
        stage = !home && (hasLoad() || experience > 0) ? Stage.DELIVERING : Stage.FOLLOWING;
        if (home && allay.getOwner() != null) {
            syncMarks(allay.getOwner());
        }
    }

    @Override
    protected void resetWork() {
        target = null;
        targetSpot = null;
        targetTicks = 0;
    }

    /** When the mining ticks stop, the story and any block in progress are dropped. */
    @Override
    public void tickAlways() {
        super.tickAlways();
        // More than one tick without a miner tick means the work loop stopped, so the running
        // story is cut.
        if (allay.tickCount > lastMinerTick + 1) {
            cutStoryShort();
        }
        if (allay.tickCount > lastMinerTick + 1 && target != null && allay.level() instanceof ServerLevel level) {
            stopWorking(level);
            resetWork();
        }
        // The aim is shown while it swings, and the resting hold while a vein-ending story plays.
        int shown = isSwinging() || mineAction() == RESTING ? mineAction() : 0;
        if (shown != allay.getMineAction()) allay.showWork(allay.getFarmWork(), allay.isFarmingByHand(), shown);
    }

    /** Whether the block may be dug through on the way to ore. */
    private boolean mayDig(BlockState state) {
        return isClearable(state);
    }

    private static boolean isClearable(BlockState state) {
        return state.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)
                || state.is(net.minecraft.tags.BlockTags.BASE_STONE_NETHER)
                || state.is(Ores.STONES)
                || state.is(net.minecraft.tags.BlockTags.LUSH_GROUND_REPLACEABLE)
                || state.is(Ores.GRAVELS)
                || Ores.isOre(state)
                // A few more natural stones.
                || state.is(net.minecraft.world.level.block.Blocks.CALCITE)
                || state.is(net.minecraft.world.level.block.Blocks.DRIPSTONE_BLOCK)
                || state.is(net.minecraft.world.level.block.Blocks.SMOOTH_BASALT)
                || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK);
    }

    private boolean stillWorthBreaking(ServerLevel level, BlockPos pos, @Nullable Player owner) {
        BlockState state = level.getBlockState(pos);
        return mayDig(state) && !skipped(state) && canMine(level, pos, state, owner);
    }

    /** An ore the settings rank at zero or below. */
    private boolean skipped(BlockState state) {
        return Ores.isOre(state) && settings.preference(state, rankOf(state)) <= 0;
    }

    @Override
    public MinerSettings settings() {
        return settings;
    }

    /** Whether the miner mines with its owner: enabled and holding a pickaxe. */
    public boolean worksWithOwner() {
        return enabled() && holdsTool();
    }

    /** Whether the miner is free: not mining or delivering, nothing carried. */
    public boolean isIdleWithOwner() {
        return (stage == Stage.FOLLOWING || stage == Stage.SCANNING) && !hasLoad() && !handOverNow;
    }

    /** Works with the owner from the bag; true while mining or delivering. */
    public boolean tickFromBag(net.minecraft.world.entity.player.Player owner) {
        tickWithOwner(owner);
        return stage == Stage.MINING || stage == Stage.DELIVERING;
    }

    public boolean isDelivering() {
        return stage == Stage.DELIVERING && !atHome;
    }

    public boolean isMining() {
        return stage == Stage.MINING && !atHome;
    }

    public boolean tickWithOwner(Player owner) {
        if (allay.isBusyWithDeathGuide()) { // mining waits while the allay guides to a death spot
            if (stage == Stage.SCANNING || stage == Stage.MINING) {
                if (allay.level() instanceof ServerLevel level) {
                    giveUpVein(level);
                }
                // Only load sends the miner to deliver here; experience alone leaves it following.
                stage = hasLoad() ? Stage.DELIVERING : Stage.FOLLOWING;
            }
            scanCooldown = Math.max(scanCooldown, 1);
            syncMarks(owner);
            return false;
        }
        boolean busy = tickOwnerWork(owner);
        syncMarks(owner);
        tickSpotting(owner);
        return busy;
    }

    /** Range and tick interval of looking for wild mobs to point out. */
    private static final int SPOT_RANGE = 24;
    private static final int SPOT_EVERY = 10;

    /** A mob is pointed out again only after SPOT_AGAIN ticks, and nothing within SPOT_GAP ticks of the last. */
    private static final long SPOT_AGAIN = 6000;
    private static final long SPOT_GAP = 60;
    private final java.util.Map<java.util.UUID, Long> pointedOut = new java.util.HashMap<>();

    /** Points out a wild mob nearby to the owner, and what it holds. */
    private void tickSpotting(Player owner) {
        if (!(allay.level() instanceof ServerLevel level) || allay.tickCount % SPOT_EVERY != 0 || !holdsTool()) {
            return;
        }
        long now = level.getGameTime();
        // Entries older than SPOT_AGAIN game ticks expire, and their mob may be pointed out again.
        pointedOut.values().removeIf(at -> now - at > SPOT_AGAIN);
        // One shared gap: nothing is pointed out within SPOT_GAP ticks of any other.
        if (pointedOut.values().stream().anyMatch(at -> now - at < SPOT_GAP)) {
            return;
        }
        LivingEntity spotted;
        // LinkageError is caught as well as Exception, so a failure inside the filter, Quark
        // compat calls included, skips the round instead of ending the tick.
        try {
            spotted = level.getEntitiesOfClass(LivingEntity.class, allay.getBoundingBox().inflate(SPOT_RANGE),
                            mob -> mob.isAlive() && !(mob instanceof Player) && mob != allay
                                    && Config.minerSpots(mob.getType()) && isWild(mob)
                                    && !pointedOut.containsKey(mob.getUUID()) && allay.hasLineOfSight(mob))
                    .stream().min(Comparator.comparingDouble(allay::distanceToSqr)).orElse(null);
        } catch (Exception | LinkageError e) {
            return; // skip this round if the lookup fails
        }
        if (spotted == null) {
            return;
        }
        pointedOut.put(spotted.getUUID(), now);
        boolean stoneling = QuarkStonelings.isOne(spotted);
        ItemStack holds = stoneling && spotted instanceof Mob mob ? QuarkStonelings.carrying(mob)
                : spotted.getMainHandItem();
        Component name = spotted.getType().getDescription();
        Component speech;
        Component message;
        if (stoneling) {
            speech = holds.isEmpty() ? Component.translatable("speech.allayfolks.miner_stoneling")
                    : Component.translatable("speech.allayfolks.miner_stoneling_holding", holds.getHoverName());
            message = holds.isEmpty()
                    ? Component.translatable("message.allayfolks.miner_stoneling", allay.getDisplayName())
                    : Component.translatable("message.allayfolks.miner_stoneling_holding",
                            allay.getDisplayName(), holds.getHoverName());
        } else {
            speech = holds.isEmpty() ? Component.translatable("speech.allayfolks.miner_spotted", name)
                    : Component.translatable("speech.allayfolks.miner_spotted_holding", name, holds.getHoverName());
            message = holds.isEmpty()
                    ? Component.translatable("message.allayfolks.miner_spotted", allay.getDisplayName(), name)
                    : Component.translatable("message.allayfolks.miner_spotted_holding",
                            allay.getDisplayName(), name, holds.getHoverName());
        }
        ActionBar.say(owner, allay, speech);
        allay.report(message);
        allay.getLookControl().setLookAt(spotted);
        if (owner instanceof ServerPlayer player) {
            MinerVeinMarks.sendSpotted(player, spotted.getId(), allay.getId());
        }
    }

    /** Not owned by anyone, and for a stoneling, wild by Quark's own reckoning. */
    private static boolean isWild(LivingEntity mob) {
        if (mob instanceof OwnableEntity ownable && ownable.getOwnerReference() != null) {
            return false;
        }
        return !(mob instanceof Mob stoneling)
                || !QuarkStonelings.isOne(stoneling) || QuarkStonelings.isWild(stoneling);
    }

    public boolean hasPointedOut(Entity entity) {
        return pointedOut.containsKey(entity.getUUID());
    }

    public int stonelingsPointedOut() {
        return pointedOut.size();
    }

    /** Strikes needed before the shell gives up its ore. */
    private static final int TORETOISE_STROKES = 3;
    private static final double TORETOISE_REACH = 2.5;
    @Nullable
    private Entity toretoise;
    private int toretoiseStrokes;
    /** Shells the miner gave up on. */
    private final java.util.Set<java.util.UUID> skippedToretoises = new java.util.HashSet<>();
    /** The rank a toretoise shell has when the settings give it none. */
    private static final int TORETOISE_RANK = 3;

    /** Sends the owner the vein blocks and toretoise to highlight, when they change. */
    private void syncMarks(Player owner) {
        if (!(owner instanceof ServerPlayer player)) {
            return;
        }
        boolean shell = stage == Stage.MINING && toretoise != null && toretoise.isAlive();
        boolean show = stage == Stage.MINING && (!vein.isEmpty() || target != null);
        java.util.List<BlockPos> left = show ? java.util.List.copyOf(vein) : java.util.List.of();
        java.util.Optional<BlockPos> current = show ? java.util.Optional.ofNullable(target) : java.util.Optional.empty();
        // The local shadows the field; -1 means no shell to mark.
        int toretoise = shell ? this.toretoise.getId() : -1;
        // The hash is never 0, so 0 means nothing to show.
        int marks = (show || shell) ? java.util.Objects.hash(left, current, toretoise) | 1 : 0;
        if (marks != sentMarks) {
            sentMarks = marks;
            int colour = shell ? QuarkToretoises.oreColour(this.toretoise) : 0;
            MinerVeinMarks.send(player, allay.getId(), left, current, toretoise, colour);
        }
    }

    /** Tells the owner what was found: a speech line and a report. */
    private void announce(@Nullable Player owner) {
        if (owner == null) {
            announce = null; // home scans are silent
        } else if (announce != null) {
            ActionBar.say(owner, allay, Component.translatable("speech.allayfolks.miner_found", announce));
            allay.report(Component.translatable("message.allayfolks.miner_found", allay.getDisplayName(), announce));
            announce = null;
        }
    }

    private boolean tickOwnerWork(Player owner) {
        if (!(allay.level() instanceof ServerLevel level)) {
            return false;
        }
        switchTo(false, level);
        boolean holds = enabled() && holdsTool();
        if (holds != hadTool) {
            hadTool = holds;
            giveUpVein(level);
            unreachable.clear();
            scanCooldown = 0;
            announceNothing = holds;
            stage = hasLoad() ? Stage.DELIVERING : Stage.FOLLOWING;
        }
        if (allay.tickCount != lastMinerTick + 1) {
            stopWorking(level);
            resetWork();
        }
        lastMinerTick = allay.tickCount;
        if (!holds && !hasLoad()) {
            return false;
        }
        // Leaving the leash while mining drops the vein and carries home what was mined.
        if (stage == Stage.MINING && allay.distanceToSqr(owner) > leash() * leash()) {
            giveUpVein(level); // out of leash: deliver what we have
            stage = Stage.DELIVERING;
            return false;
        }
        // The owner had no room: wait before trying to hand over again.
        boolean waiting = level.getGameTime() < ownerFullUntil;
        boolean idle = stage == Stage.FOLLOWING || stage == Stage.SCANNING;
        idleTicks = idle ? idleTicks + 1 : 0;
        boolean busy = switch (stage) {
            case FOLLOWING -> {
                if (hasLoad() && !waiting) {
                    stage = Stage.DELIVERING;
                } else if (!waiting && idleTicks >= IDLE_HAND_OVER_TICKS
                        && (allay.hasGathered() || experience > 0)) {
                    // Idle long enough with something gathered: hand it over.
                    idleTicks = 0;
                    handOverNow = true;
                    stage = Stage.DELIVERING;
                } else if (holds && !hasLoad() && --scanCooldown <= 0) {
                    startScan(owner);
                }
                yield false;
            }
            case SCANNING -> {
                tickScan(level, owner);
                yield false;
            }
            case MINING -> tickMining(level, owner);
            // stowInBackpack runs on every delivering tick, before the check. If everything fit
            // and no hand-over was asked for, the miner only flies back; otherwise it delivers.
            case DELIVERING -> stowInBackpack() && !handOverNow ? tickReturning(owner) : tickDelivering(level, owner);
        };
        return busy;
    }

    /** Stows the haul in the backpack, keeping what does not fit as load. Returns whether everything fit. */
    private boolean stowInBackpack() {
        java.util.List<ItemStack> left = new java.util.ArrayList<>();
        for (ItemStack stack : takeHaul()) {
            ItemStack rest = store(stack);
            if (!rest.isEmpty()) {
                left.add(rest);
            }
        }
        if (left.isEmpty()) {
            return true;
        }
        takeLoad(left);
        return false;
    }

    /** How long to wait after the owner had no room. */
    private static final int OWNER_FULL_RETRY_TICKS = 200;

    /** After this many idle ticks with something gathered, hand it over unprompted. */
    private static final int IDLE_HAND_OVER_TICKS = 100;
    private int idleTicks;
    private boolean handOverNow;
    /** The owner's inventory was full: the next hand-over waits until this game time. */
    private long ownerFullUntil;

    /** Flies to the owner and hands over the load and experience. */
    private boolean tickDelivering(ServerLevel level, Player owner) {
        boolean giving = isGiving();
        // There is nothing to give when there is no load and no experience, and, for an unprompted
        // hand-over, nothing gathered.
        boolean empty = !hasLoad() && experience == 0
                && (!handOverNow || !allay.hasGathered());
        // With nothing to give, coming within BACK_DISTANCE is enough; a hand-over needs
        // HAND_OVER_DISTANCE.
        double close = empty ? BACK_DISTANCE : HAND_OVER_DISTANCE;
        if (!giving && empty && allay.distanceToSqr(owner) <= close * close) {
            finishDelivering(owner);
            return false;
        }
        if (!giving) {
            allay.getLookControl().setLookAt(owner, 30, 30);
            if (allay.distanceToSqr(owner) > close * close) {
                if (!allay.catchUpIfStuckOrFar(owner, leash())) {
                    allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(owner, DELIVER_SPEED, 1));
                }
                return true;
            }
        }
        ItemStack gathered = allay.getMostGathered();
        ItemStack load = getLoadShown();
        ItemStack shown = gathered.isEmpty() ? load : gathered;
        if (!giving && shown.isEmpty()) {
            handOverFull(owner);
            finishDelivering(owner);
            return true;
        }
        // && binds tighter than ||. There is room if the gathered items fit, or if there is a load
        // and the owner has a free slot or a slot that can stack it.
        boolean room = allay.gatheredFits(owner) || !load.isEmpty()
                && (owner.getInventory().getFreeSlot() >= 0
                || owner.getInventory().getSlotWithRemainingSpace(load) >= 0);
        // The supplier returns 1 when anything was given, else 0.
        if (!giveToOwner(level, owner, shown, room, () -> handOverFull(owner) ? 1 : 0)) {
            finishDelivering(owner);
        }
        return true;
    }

    /** Flies back to the owner after stowing the haul. */
    private boolean tickReturning(Player owner) {
        if (allay.distanceToSqr(owner) <= BACK_DISTANCE * BACK_DISTANCE) {
            finishDelivering(owner);
            return false;
        }
        allay.getLookControl().setLookAt(owner, 30, 30);
        if (!allay.catchUpIfStuckOrFar(owner, leash())) {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(owner, DELIVER_SPEED, 1));
        }
        return true;
    }

    /** Gives the owner everything that fits and the experience; true if anything was given. */
    private boolean handOverFull(Player owner) {
        boolean gotExperience = experience > 0;
        int given = allay.handGathered(owner);
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : takeHaul()) {
            int before = stack.getCount();
            // add shrinks the stack by what fit, so the count difference is what the owner got.
            owner.getInventory().add(stack);
            given += before - stack.getCount();
            if (!stack.isEmpty()) {
                kept.add(stack);
            }
        }
        if (experience > 0 && owner.level() instanceof ServerLevel level) {
            ExperienceOrb.award(level, owner.position(), experience);
            experience = 0;
        }
        if (!kept.isEmpty()) {
            takeLoad(kept);
        }
        // What the owner could not take goes to the backpack first. Only what still does not fit
        // counts as a full owner.
        stowInBackpack();
        if (hasLoad()) {
            Component message = Component.translatable("message.allayfolks.miner_full", allay.getDisplayName());
            ActionBar.say(owner, allay, Component.translatable("speech.allayfolks.miner_full"));
            allay.report(message);
            ownerFullUntil = allay.level().getGameTime() + OWNER_FULL_RETRY_TICKS;
        } else if (given == 0 && handOverNow) {
            ownerFullUntil = allay.level().getGameTime() + OWNER_FULL_RETRY_TICKS;
        }
        return given > 0 || gotExperience;
    }

    /** Gives the player the whole haul at once, dropping what does not fit. */
    public void handOver(Player player) {
        cutStory();
        List<ItemStack> load = takeHaul();
        if (load.isEmpty() && experience == 0) {
            return;
        }
        for (ItemStack stack : load) {
            // add returns false when not all of the stack fit; the rest is dropped at the player.
            if (!player.getInventory().add(stack)) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
        }
        if (experience > 0 && player.level() instanceof ServerLevel level) {
            ExperienceOrb.award(level, player.position(), experience);
        }
        // Experience is zeroed even when it could not be awarded.
        experience = 0;
        allay.level().playSound(null, allay, SoundEvents.ALLAY_THROW, SoundSource.NEUTRAL, 1.0F, 1.0F);
        allay.triggerAnim("movement", "interact3");
    }

    private void finishDelivering(Player owner) {
        stage = Stage.FOLLOWING;
        scanCooldown = 0;
        handOverNow = false;
        idleTicks = 0;
    }

    private void startScan(@Nullable Player owner) {
        BlockPos home = workCenter();
        if (owner == null && home == null) {
            return;
        }
        stage = Stage.SCANNING;
        // Owner work searches around the owner, home work the whole home area.
        scanCenter = owner != null ? owner.blockPosition() : home;
        int search = Config.minerSearch();
        scanRadius = owner != null ? search : HOME_RADIUS;
        scanUp = owner != null ? search : HOME_UP;
        scanDown = owner != null ? search : HOME_DOWN;
        cave.clear();
        scanQueue.clear();
        scanBest = null;
        scanBestRank = 0;
        scanBestDistance = Double.MAX_VALUE;
        for (BlockPos start : List.of(scanCenter, scanCenter.above(), scanCenter.above(2),
                allay.blockPosition())) {
            // cave.add returns false for a seed already added, so each open seed is queued once.
            if (allay.level() instanceof ServerLevel level && isOpen(level, start) && cave.add(start.asLong())) {
                scanQueue.enqueue(start.asLong());
            }
        }
    }

    /** Walks the open cave outward from the scan center, reading only loaded blocks, and keeps the best ore it touches. */
    private void tickScan(ServerLevel level, @Nullable Player owner) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The walk is spread over ticks at 4000 dequeues per tick. The scan fields keep its state
        // between ticks until the queue empties.
        for (int i = 0; i < SCAN_AIR_PER_TICK && !scanQueue.isEmpty(); i++) {
            long at = scanQueue.dequeueLong();
            for (Direction side : Direction.values()) {
                pos.set(at).move(side);
                int dx = pos.getX() - scanCenter.getX();
                int dz = pos.getZ() - scanCenter.getZ();
                int dy = pos.getY() - scanCenter.getY();
                // Blocks outside the scan cylinder, already visited or not loaded are skipped.
                // Unloaded blocks are never added to the cave, so a later scan can reach them.
                if (dx * dx + dz * dz > scanRadius * scanRadius
                        || dy > scanUp || -dy > scanDown
                        || cave.contains(pos.asLong()) || !level.isLoaded(pos)) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (isOpen(level, pos)) {
                    cave.add(pos.asLong());
                    scanQueue.enqueue(pos.asLong());
                } else if (Ores.isOre(state)) {
                    int rank = settings.preference(state, rankOf(state));
                    double distance = pos.distSqr(scanCenter);
                    // A higher rank wins, and equal ranks go to the smaller squared distance from
                    // the scan center. Ores ranked zero or below are never chosen.
                    if (rank > 0 && (rank > scanBestRank || rank == scanBestRank && distance < scanBestDistance)
                            && !unreachable.contains(pos) && canMine(level, pos, state, owner)
                            && (owner == null || isInSight(level, pos, owner))) {
                        scanBest = pos.immutable();
                        scanBestRank = rank;
                        scanBestDistance = distance;
                    }
                }
            }
        }
        if (!scanQueue.isEmpty()) {
            return;
        }
        // A toretoise ranked at least as high as the best ore is mined first.
        if (startOnToretoise(level, owner)) {
            announceNothing = false;
            return;
        }
        if (scanBest == null) {
            stage = Stage.FOLLOWING;
            // After an empty scan, owner work waits 100 ticks and home work waits
            // RESCAN_HOME_TICKS.
            scanCooldown = owner != null ? RESCAN_TICKS : RESCAN_HOME_TICKS;
            if (owner == null) {
                // Home work forgets given-up blocks after an empty scan, so the next scan can try
                // them again.
                unreachable.clear();
            }
            if (announceNothing) {
                if (owner != null) {
                    ActionBar.say(owner, allay, Component.translatable("speech.allayfolks.miner_no_ore"));
                }
                allay.report(Component.translatable(owner != null
                                ? "message.allayfolks.miner_no_ore" : "message.allayfolks.miner_no_ore_home",
                        allay.getDisplayName()));
            }
        } else {
            findVein(level, scanBest, owner);
            stage = Stage.MINING;
            // A vein is rare when its first ore ranks 6 or more: gold and above, or an unranked
            // ore needing a diamond tool.
            rareVein = rankOf(level.getBlockState(scanBest)) >= RARE_RANK;
            veinOres = 0;
            startStory("mine_spot", SPOT_TICKS, Vec3.atCenterOf(scanBest), false);
            announce = Ores.shortName(level.getBlockState(scanBest));
            announce(owner);
        }
        // Cleared after every finished scan, so only the first scan after a switch or tool change
        // reports finding nothing.
        announceNothing = false;
    }

    /** Starts on the nearest toretoise with ore, if one is worth it and in the area or in sight. */
    private boolean startOnToretoise(ServerLevel level, @Nullable Player owner) {
        // With no ore found, scanBestRank is 0, so a shell still needs a preference of at least 1.
        var animal = QuarkToretoises.nearest(level, scanCenter, scanRadius, scanDown, scanUp,
                shell -> !skippedToretoises.contains(shell.getUUID())
                        && settings.preferenceOf(shell, TORETOISE_RANK) >= Math.max(1, scanBestRank)
                        && (owner == null
                                ? inHomeArea(shell.blockPosition())
                                : allay.hasLineOfSight(shell) || owner.hasLineOfSight(shell)));
        if (animal.isEmpty()) {
            return false;
        }
        toretoise = animal.get();
        toretoiseStrokes = 0;
        targetTicks = 0;
        vein.clear();
        veinOres = 0;
        rareVein = false;
        stage = Stage.MINING;
        startStory("mine_spot", SPOT_TICKS, toretoise.position(), false);
        announce = toretoise.getName();
        announce(owner);
        return true;
    }

    /** Flies to the toretoise and strikes its shell until the ore comes off. */
    private boolean tickToretoise(ServerLevel level) {
        Entity shell = toretoise;
        if (!QuarkToretoises.hasOre(shell)) {
            finishVein();
            return hasLoad();
        }
        Vec3 middle = shell.position().add(0, shell.getBbHeight() / 2, 0);
        allay.getLookControl().setLookAt(middle);
        if (allay.position().add(0, allay.getBbHeight() / 2, 0).distanceToSqr(middle)
                > TORETOISE_REACH * TORETOISE_REACH) {
            // Ticks spent out of reach are counted. After UNREACHABLE_TICKS the shell is skipped
            // for good.
            if (++targetTicks > UNREACHABLE_TICKS) {
                skippedToretoises.add(shell.getUUID());
                finishVein();
                return hasLoad();
            }
            // The flight target is 0.2 above the shell's top.
            flyTo(shell.position().add(0, shell.getBbHeight() + 0.2, 0)); // just above the shell
            return true;
        }
        stopMoving();
        useTool();
        lastWorkTick = allay.tickCount;
        Vec3 from = allay.position().add(0, allay.getBbHeight() / 2, 0);
        aim = aimAt(middle.y - from.y,
                Math.sqrt((middle.x - from.x) * (middle.x - from.x) + (middle.z - from.z) * (middle.z - from.z)));
        // Strokes are counted only on ticks that are multiples of SWING_TICKS, because of the
        // short circuit. The ore comes off on the third counted stroke.
        if (allay.tickCount % SWING_TICKS != 0 || ++toretoiseStrokes < TORETOISE_STROKES) {
            return true;
        }
        java.util.List<ItemStack> ore = QuarkToretoises.knockOre(level, allay, shell);
        if (ore.isEmpty()) {
            skippedToretoises.add(shell.getUUID());
            finishVein();
            return hasLoad();
        }
        takeLoad(ore);
        wearTool(level);
        startDone();
        return true;
    }

    /** Whether the miner or its owner can see the ore. */
    private boolean isInSight(ServerLevel level, BlockPos ore, Player owner) {
        return canSee(level, allay.getEyePosition(), ore) || canSee(level, owner.getEyePosition(), ore);
    }

    /** Whether a face of the ore that opens into the scanned cave can be seen from the eyes. */
    private boolean canSee(ServerLevel level, Vec3 eyes, BlockPos ore) {
        for (Direction side : Direction.values()) {
            if (!cave.contains(ore.relative(side).asLong())) {
                continue;
            }
            // 0.49 keeps the clip end inside the ore, so a hit on the ore itself reads as seen.
            Vec3 face = Vec3.atCenterOf(ore).add(Vec3.atLowerCornerOf(side.getUnitVec3i()).scale(0.49));
            // A non-negative dot product means the face's normal points away from the eyes.
            if (face.subtract(eyes).dot(Vec3.atLowerCornerOf(side.getUnitVec3i())) >= 0) {
                continue; // the face is turned away from the eyes
            }
            BlockHitResult hit = level.clip(new ClipContext(eyes, face,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, allay));
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(ore)) {
                return true;
            }
        }
        return false;
    }

    /** Flood fill through touching ore blocks of the same kind, up to MAX_VEIN blocks. */
    private void findVein(ServerLevel level, BlockPos start, @Nullable Player owner) {
        vein.clear();
        // Ranked ores group by their tag, so stone and deepslate variants of one ore join a single
        // vein. Any other ore groups only with the same block.
        Object kind = kindOf(level.getBlockState(start));
        java.util.Deque<BlockPos> open = new java.util.ArrayDeque<>();
        open.add(start);
        vein.add(start);
        // The cap counts the start block. The vein holds at most 48 positions even if more ore
        // touches it.
        while (!open.isEmpty() && vein.size() < MAX_VEIN) {
            BlockPos at = open.poll();
            // This covers all 26 neighbours, diagonals included, so ore blocks touching only at an
            // edge or corner still join the vein.
            for (BlockPos next : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, 1, 1))) {
                if (vein.size() >= MAX_VEIN || vein.contains(next)) {
                    continue;
                }
                BlockState state = level.getBlockState(next);
                if (Ores.isOre(state) && kindOf(state).equals(kind)
                        && canMine(level, next, state, owner)) {
                    BlockPos found = next.immutable();
                    vein.add(found);
                    open.add(found);
                }
            }
        }
    }

    // Reward ranking, from most to least: netherite, diamond, emerald, gold, lapis/redstone,
    // quartz/iron, copper, coal.
    private static final int RARE_RANK = 6;

    /**
     * Order matters: rankOf and kindOf take the first tag that matches.
     */
    private static final List<Map.Entry<TagKey<Block>, Integer>> RANKS = List.of(
            Map.entry(Ores.ORES_NETHERITE_SCRAP, 9),
            Map.entry(Ores.ORES_DIAMOND, 8),
            Map.entry(Ores.ORES_EMERALD, 7),
            Map.entry(Ores.ORES_GOLD, 6),
            Map.entry(Ores.ORES_LAPIS, 5),
            Map.entry(Ores.ORES_REDSTONE, 5),
            Map.entry(Ores.ORES_QUARTZ, 4),
            Map.entry(Ores.ORES_IRON, 4),
            Map.entry(Ores.ORES_COPPER, 3),
            Map.entry(Ores.ORES_COAL, 2));
    private static final int OTHER_ORE_RANK = 3;

    static int rankOf(BlockState state) {
        for (Map.Entry<TagKey<Block>, Integer> rank : RANKS) {
            if (state.is(rank.getKey())) {
                return rank.getValue();
            }
        }
        // Other ores rank by the tool they need.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) {
            return RARE_RANK;
        }
        // Unranked ores: needs an iron tool gives 4, needs a stone tool gives 3, anything else
        // gives 2.
        return state.is(BlockTags.NEEDS_IRON_TOOL) ? 4
                : state.is(BlockTags.NEEDS_STONE_TOOL) ? OTHER_ORE_RANK : 2;
    }

    private static Object kindOf(BlockState state) {
        for (Map.Entry<TagKey<Block>, Integer> rank : RANKS) {
            if (state.is(rank.getKey())) {
                return rank.getKey();
            }
        }
        return state.getBlock();
    }

    /** Flies to the vein's blocks one by one and breaks them, digging through stone where needed. */
    private boolean tickMining(ServerLevel level, @Nullable Player owner) {
        if (tickStory(level)) {
            return true;
        }
        if (!holdsTool()) {
            giveUpVein(level);
            stage = atHome ? Stage.FOLLOWING : Stage.DELIVERING;
            return false;
        }
        if (toretoise != null) {
            return tickToretoise(level);
        }
        if (target != null && !stillWorthBreaking(level, target, owner)) {
            stopWorking(level);
            resetWork();
        }
        if (target == null) {
            target = nextBlock(level, owner);
            targetTicks = 0;
            if (target == null) {
                // A vein that broke at least one ore ends with a done story; otherwise it ends at
                // once.
                if (veinOres > 0) {
                    startDone();
                    return true;
                }
                finishVein();
                return hasLoad();
            }
            tunneling = false;
            dug = 0;
            closest = Double.MAX_VALUE;
            noProgressTicks = 0;
            detoured = false;
            targetSpot = spotFor(level, target);
            // Tunnel only when there is no hover spot and the block is not already in reach.
            tunneling = targetSpot == null && !inReach(level, target);
        }
        if (inReach(level, target) && closeEnoughToSwing(target)) {
            announce(owner);
            aimAt(target);
            BlockState state = level.getBlockState(target);
            boolean ore = Ores.isOre(state);
            boolean wow = rareVein && rankOf(state) >= RARE_RANK;
            // startedOn makes the start story play once per ore. The next tick goes on to break
            // it.
            if (ore && !target.equals(startedOn)) {
                // Each ore opens with the start story once.
                startedOn = target;
                String side = holdFor(target);
                startStory("mine_start" + side, START_TICKS, Vec3.atCenterOf(target), false);
                return true;
            }
            lastWorkTick = allay.tickCount;
            if (workOn(level, target)) {
                // A rare ore of a rare vein breaks at once here, and breakBlock plays the wow
                // story for it.
                if (ore && !wow) {
                    String side = holdFor(target);
                    finish = finishForTests >= 0 ? finishForTests
                            : allay.getRandom().nextInt(FINISH_ANIMS.length);
                    finishOre = target;
                    startStory(FINISH_ANIMS[finish] + side, FINISH_TICKS[finish],
                            Vec3.atCenterOf(target), false); // the ore breaks at CRACK_TICKS
                } else {
                    breakBlock(level, target, owner);
                    resetWork();
                }
            }
            return true;
        }
        if (++targetTicks > UNREACHABLE_TICKS) {
            giveUpOn(target);
            return true;
        }
        double distance = allay.distanceToSqr(Vec3.atCenterOf(target));
        // The squared distance must drop by at least 0.25 to count as progress, so hovering in
        // place still counts as stuck.
        if (distance < closest - 0.25) {
            closest = distance;
            noProgressTicks = 0;
        } else if (++noProgressTicks > BLOCKED_TICKS) {
            // Stuck: try one detour, then tunnel.
            int detour = !tunneling && !detoured && targetSpot != null ? detourNow(targetSpot) : 0;
            detoured = true;
            if (detour > 0) {
                noProgressTicks = -detour;
            } else {
                tunneling = true;
            }
        }
        // A spot picked from afar went unchecked, so it is picked again once within
        // PATH_CHECK_DISTANCE and its path is checked. This happens once per target.
        if (!tunneling && !spotChecked && distance <= PATH_CHECK_DISTANCE * PATH_CHECK_DISTANCE) {
            targetSpot = spotFor(level, target);
            tunneling = targetSpot == null;
        }
        // Every RECHECK_ROUTE_TICKS while tunneling close by, a spot opened by digging ends the
        // tunneling.
        if (tunneling && allay.tickCount % RECHECK_ROUTE_TICKS == 0
                && distance <= PATH_CHECK_DISTANCE * PATH_CHECK_DISTANCE) {
            Vec3 spot = spotFor(level, target);
            if (spot != null) {
                targetSpot = spot;
                tunneling = false;
                closest = distance;
                noProgressTicks = 0;
            }
        }
        allay.getLookControl().setLookAt(Vec3.atCenterOf(target));
        // Tunnels only within TUNNEL_RANGE; farther off, the miner steers straight at the target.
        if (tunneling && distance <= TUNNEL_RANGE * TUNNEL_RANGE) {
            if (!tunnel(level, owner)) {
                giveUpOn(target);
            }
            return true;
        }
        if (targetSpot != null && !tunneling) {
            flyTo(targetSpot);
        } else {
            steer(targetSpot != null ? targetSpot : Vec3.atCenterOf(target));
        }
        return true;
    }

    /**
     * Digs out the block standing between the miner and the target, at most MAX_DUG per target.
     * Returns false when the way is blocked by something it may not dig and there is no spot to fly to.
     */
    private boolean tunnel(ServerLevel level, @Nullable Player owner) {
        Vec3 middle = allay.position().add(0, allay.getBbHeight() / 2, 0);
        Vec3 center = Vec3.atCenterOf(target);
        BlockHitResult hit = level.clip(new ClipContext(middle, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay));
        if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(target)) {
            BlockPos wall = hit.getBlockPos().immutable();
            BlockState state = level.getBlockState(wall);
            // At most MAX_DUG blocks are dug per target. Past that, or at an undiggable wall, it
            // falls back to the spot, or gives up when there is none.
            if (!mayDig(state) || !canMine(level, wall, state, owner) || dug >= MAX_DUG) {
                if (targetSpot != null) {
                    tunneling = false; // fly to the spot instead
                    noProgressTicks = 0;
                    return true;
                }
                return false;
            }
            // A wall beyond MINE_REACH is approached first by steering to the hit point.
            if (middle.distanceToSqr(Vec3.atCenterOf(wall)) > MINE_REACH * MINE_REACH) {
                steer(hit.getLocation());
                return true;
            }
            allay.getLookControl().setLookAt(Vec3.atCenterOf(wall));
            announce(owner);
            lastWorkTick = allay.tickCount;
            aimAt(wall);
            if (workOn(level, wall)) {
                breakBlock(level, wall, owner);
                dug++;
                // A dug block counts as progress, so slow tunneling is not timed out as stuck.
                targetTicks = 0;
                noProgressTicks = 0;
            }
            return true;
        }
        steer(center);
        return true;
    }

    /** Moves straight toward a point with the move control, bypassing pathfinding. */
    private void steer(Vec3 to) {
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.getNavigation().stop();
        double dx = to.x - allay.getX();
        double dz = to.z - allay.getZ();
        // Keep height while the point below is still off to the side.
        if (to.y < allay.getY() - 0.5 && dx * dx + dz * dz > 0.09) {
            to = new Vec3(to.x, allay.getY() + allay.getBbHeight() / 2, to.z);
        }
        // The move control is given the feet position, hence the half-height is subtracted.
        allay.getMoveControl().setWantedPosition(to.x, to.y - allay.getBbHeight() / 2, to.z, WORK_SPEED);
    }

    /** The nearest exposed vein block, else the first stone to dig toward a buried one. */
    @Nullable
    private BlockPos nextBlock(ServerLevel level, @Nullable Player owner) {
        // Drops vein blocks that are no longer ore, now skipped, or no longer mineable.
        vein.removeIf(stored -> !Ores.isOre(level.getBlockState(stored)) || skipped(level.getBlockState(stored))
                || !canMine(level, stored, level.getBlockState(stored), owner));
        Vec3 here = allay.position();
        Comparator<BlockPos> closest = Comparator.comparingDouble(stored -> Vec3.atCenterOf(stored).distanceToSqr(here));
        java.util.List<BlockPos> left = new java.util.ArrayList<>(vein);
        left.sort(closest);
        for (BlockPos pos : left) {
            if (isExposed(level, pos) && !unreachable.contains(pos)) {
                return pos;
            }
        }
        // No exposed ore left: dig toward the nearest buried ore that has a route.
        for (BlockPos pos : left) {
            BlockPos dig = stoneInTheWay(level, pos, owner);
            if (dig != null) {
                return dig;
            }
        }
        return null;
    }

    /** The nearest diggable, exposed block of the ones around the ore, searched a few layers out. */
    @Nullable
    private BlockPos stoneInTheWay(ServerLevel level, BlockPos ore, @Nullable Player owner) {
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        seen.add(ore);
        java.util.List<BlockPos> layer = java.util.List.of(ore);
        // Searches up to 6 layers out, moving only through blocks that may be dug.
        for (int depth = 0; depth < 6; depth++) {
            java.util.List<BlockPos> next = new java.util.ArrayList<>();
            for (BlockPos at : layer) {
                for (Direction side : Direction.values()) {
                    BlockPos pos = at.relative(side);
                    if (!seen.add(pos)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    if (!mayDig(state) || !canMine(level, pos, state, owner)) {
                        continue;
                    }
                    if (isExposed(level, pos) && !unreachable.contains(pos)) {
                        return pos;
                    }
                    next.add(pos);
                }
            }
            layer = next;
        }
        return null;
    }

    private boolean canMine(ServerLevel level, BlockPos pos, BlockState state, @Nullable Player owner) {
        if (owner == null && !inHomeArea(pos)) {
            return false; // home mining stays inside the home area
        }
        // Unbreakable, or the tool cannot harvest it.
        if (state.getDestroySpeed(level, pos) < 0 || state.requiresCorrectToolForDrops()
                && !tool().isCorrectToolForDrops(state)) {
            return false;
        }
        // Ore a player placed is left alone.
        if (Ores.isOre(state) && PlacedBlocks.isPlacedOre(level, pos)) {
            return false;
        }
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            FluidState fluid = level.getFluidState(next);
            // Only ore may border fluid, and only shallow water.
            if (!fluid.isEmpty() && (!fluid.is(FluidTags.WATER)
                    || !Ores.isOre(state) || !isShallowWater(level, next))) {
                return false;
            }
            // Never next to a block entity.
            if (level.getBlockEntity(next) != null) {
                return false;
            }
        }
        // Nothing that would fall down once it is gone.
        if (level.getBlockState(pos.above()).getBlock() instanceof net.minecraft.world.level.block.FallingBlock) {
            return false;
        }
        if (owner == null) {
            return true;
        }
        // Never dig out from under the owner.
        BlockPos feet = owner.blockPosition();
        // The two blocks under the owner's feet are never dug.
        return !pos.equals(feet.below()) && !pos.equals(feet.below(2));
    }

    private static boolean isOpen(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return true;
        }
        // Of fluids, only shallow water counts as open.
        if (!state.getFluidState().isEmpty()) {
            return isShallowWater(level, pos);
        }
        return state.getCollisionShape(level, pos).isEmpty();
    }

    /** How deep water the miner crosses. */
    private static final int MAX_WATER_DEPTH = 2;

    /** Whether this is water with open space above within MAX_WATER_DEPTH blocks. */
    private static boolean isShallowWater(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos at = pos.mutable();
        // Water one or two deep with open space above counts. For example, water at pos and pos+1
        // with air at pos+2 is shallow; three deep is not.
        for (int depth = 0; depth < MAX_WATER_DEPTH; depth++) {
            if (!level.getFluidState(at).is(FluidTags.WATER)) {
                return false;
            }
            at.move(Direction.UP);
            BlockState above = level.getBlockState(at);
            if (above.isAir() || (above.getFluidState().isEmpty()
                    && above.getCollisionShape(level, at).isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the block touches open cave found by the scan. */
    private boolean isExposed(ServerLevel level, BlockPos pos) {
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (cave.contains(next.asLong()) && isOpen(level, next)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The nearest open spot beside the block the miner fits in. Close by, only a spot with a path to it counts;
     * farther off the nearest is taken unchecked.
     */
    @Nullable
    private Vec3 spotFor(ServerLevel level, BlockPos pos) {
        Vec3 here = allay.position();
        java.util.List<Vec3> spots = new java.util.ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos air = pos.relative(side);
            // The spot sits 0.2 above the bottom of the open block.
            Vec3 spot = Vec3.atBottomCenterOf(air).add(0, 0.2, 0);
            if (cave.contains(air.asLong()) && isOpen(level, air) && canOccupy(level, spot)) {
                // For spots above or below the block, the nearest edge the miner fits at replaces
                // the middle when one exists.
                Vec3 edge = side.getAxis() == Direction.Axis.Y ? edgeSpot(level, spot, here) : null;
                spots.add(edge != null ? edge : spot);
            }
        }
        spots.sort(Comparator.comparingDouble(spot -> spot.distanceToSqr(here)));
        // Paths are built only within PATH_CHECK_DISTANCE of the block; farther off the nearest
        // spot is returned unchecked.
        spotChecked = here.distanceToSqr(Vec3.atCenterOf(pos)) <= PATH_CHECK_DISTANCE * PATH_CHECK_DISTANCE;
        if (!spotChecked) {
            return spots.isEmpty() ? null : spots.getFirst();
        }
        for (Vec3 spot : spots) {
            Path path = allay.getNavigation().createPath(BlockPos.containing(spot), 1);
            if (path != null && path.canReach()) {
                return spot;
            }
        }
        return null;
    }

    /** How far from the middle of a spot above or below the block the miner hovers at its edge. */
    static final double EDGE_OFFSET = 0.45;

    /** The nearest edge of a spot above or below the block the miner fits in. */
    private @Nullable Vec3 edgeSpot(ServerLevel level, Vec3 spot, Vec3 here) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Vec3 edge = spot.add(side.getStepX() * EDGE_OFFSET, 0, side.getStepZ() * EDGE_OFFSET);
            double distance = edge.distanceToSqr(here);
            if (distance < bestDistance && canOccupy(level, edge)) {
                bestDistance = distance;
                best = edge;
            }
        }
        return best;
    }

    private boolean inReach(ServerLevel level, BlockPos pos) {
        Vec3 middle = allay.position().add(0, allay.getBbHeight() / 2, 0);
        Vec3 center = Vec3.atCenterOf(pos);
        if (middle.distanceToSqr(center) > MINE_REACH * MINE_REACH) {
            return false;
        }
        BlockHitResult hit = level.clip(new ClipContext(middle, center,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, allay));
        // Also in reach if a face opening into the cave is visible, even when the collider clip
        // stops on another block.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)
                || canSee(level, middle, pos);
    }

    private ItemStack breakBlock(ServerLevel level, BlockPos pos, @Nullable Player owner) {
        ItemStack mined = ItemStack.EMPTY;
        BlockState state = level.getBlockState(pos);
        // The break is made in the owner's name, else a fake player's; if it is cancelled, the block is given up.
        Player breaker = owner != null ? owner
                : allay.getOwner() != null ? allay.getOwner()
                : net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(level);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, pos, state, breaker))
                .isCanceled()) {
            // A cancelled break marks the block unreachable, so it is not tried again.
            giveUpOn(pos);
            return mined;
        }
        ItemStack tool = tool();
        if (Ores.isOre(state)) {
            net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
            // Read before the break, while the block and its block entity are still there.
            int experience = state.getExpDrop(level, pos, blockEntity, allay, tool);
            // Drops go into the load, or onto the ground at the allay if it has died.
            OreHarvest.Result got = OreHarvest.breakAsPlayer(level, pos, allay, tool, stack -> {
                if (allay.isAlive()) {
                    takeLoad(List.of(stack));
                } else {
                    net.minecraft.world.level.block.Block.popResource(level, allay.blockPosition(), stack);
                }
            });
            takeLoad(got.items());
            // The caught item shown is the first drop, or the block's own item when nothing
            // dropped.
            mined = got.items().isEmpty() ? new ItemStack(state.getBlock().asItem()) : got.items().getFirst();
            // Uses the block's experience, else the orbs from the harvest, after mendTool has
            // taken its share.
            this.experience += mendTool(level, experience > 0 ? experience : got.orbExperience());
            vein.remove(pos);
            veinOres++;
            com.renronix.allayfolks.colony.AllayUnlocks.count(allay, "ores_mined", 1);
            // The first rare ore of a rare vein gets its own story.
            if (rareVein && rankOf(state) >= RARE_RANK) {
                rareVein = false;
                startStory("mine_wow", WOW_TICKS, Vec3.atCenterOf(pos), false);
                allay.setCatch(mined);
            }
        } else {
            level.destroyBlock(pos, false, allay); // stone dug on the way drops nothing
        }
        // The broken block is open cave now.
        cave.add(pos.asLong());
        wearTool(level);
        return mined;
    }

    /** Plays one of the done stories; the vein ends when it finishes. */
    private void startDone() {
        int done = doneForTests >= 0 ? doneForTests : allay.getRandom().nextInt(DONE_ANIMS.length);
        // A done story ends the vein when it finishes.
        startStory(DONE_ANIMS[done], DONE_ANIM_TICKS[done], null, true);
        heldAt = null;
        allay.setCatch(allay.getJobLoad());
    }

    private void giveUpOn(BlockPos pos) {
        if (allay.level() instanceof ServerLevel level) {
            stopWorking(level);
        }
        // Unreachable blocks are kept until a switch, a tool change or an empty home scan clears
        // them.
        unreachable.add(pos.immutable());
        vein.remove(pos);
        resetWork();
    }

    private void giveUpVein(ServerLevel level) {
        // endsVein is cleared before the story is cut, so cutting a vein-ending story here does
        // not run finishVein and move the stage on by itself.
        endsVein = false;
        cutStoryShort();
        rareVein = false;
        veinOres = 0;
        announce = null;
        toretoise = null;
        stopWorking(level);
        resetWork();
        vein.clear();
    }

    @Override
    protected void saveWork(CompoundTag tag) {
        // Only experience is saved here, and only when above zero.
        if (experience > 0) {
            tag.putInt("Experience", experience);
        }
    }

    @Override
    protected void loadWork(CompoundTag tag) {
        experience = tag.getIntOr("Experience", 0);
        // On load, the miner delivers first if it carries load or experience.
        stage = hasLoad() || experience > 0 ? Stage.DELIVERING : Stage.FOLLOWING;
    }
}
