package com.renronix.allayfolks.entity.variant;

import com.renronix.allayfolks.block.CloudBlock;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.AllayInteractKey;
import com.renronix.allayfolks.registry.ModBlocks;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The basic allay variant, granting Cloud Step: it lays cloud pads for the player to walk on
 * over drops, spending puff that refills over time, and a shift-held fall gets a rescue cushion.
 */
public class BasicAllay extends AbstractModAllay {

    /** Full cloud tank. */
    public static final int CLOUD_PUFF = 32;
    /** How much puff is needed before cloud pads work again after running dry. */
    public static final int USABLE_PUFF = 10;
    /** Ticks between puff refills. */
    private static final int PUFF_BACK_TICKS = 40;
    /** Ticks between cloud pads. */
    private static final int CLOUD_EVERY = 3;
    /**
     * Ticks with no new pads after a sink, and crouching ticks before a sink.
     */
    private static final int SINK_WAIT = 7;
    private static final int SINK_AFTER = 5;
    private static final int SINK_EVERY = 10;
    /** Ticks a fall rescue locks out cloud making and puff refills. */
    public static final int RESCUE_EXHAUSTED_TICKS = 6000;
    /** How many blocks below the feet a rescue looks for ground. */
    private static final int RESCUE_REACH = 10;

    private static final EntityDataAccessor<Integer> DATA_PUFF =
            SynchedEntityData.defineId(BasicAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RESTING =
            SynchedEntityData.defineId(BasicAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_EXHAUSTED =
            SynchedEntityData.defineId(BasicAllay.class, EntityDataSerializers.INT);

    /**
     * Kept between 0 and CLOUD_PUFF.
     */
    private int puff = CLOUD_PUFF;
    private boolean tired;
    /**
     * Ticks since the last pad or puff used, counted toward the next refill.
     */
    private int sinceCloud;
    /**
     * Ticks left before another pad may be made.
     */
    private int cloudWait;
    private boolean saidTooHot;
    @Nullable private Vec3 lastSpot;
    /**
     * Whether the current path's first pad has been paid for.
     */
    private boolean onClouds;
    /**
     * Where the last walking puff was charged, or null to start again.
     */
    @Nullable private Vec3 walkedFrom;
    /** Ticks left of the lockout after a rescue. */
    private int exhausted;
    /** Ticks during which the rescued player's fall distance keeps being cleared. */
    private int catching;
    /** Height a jump off a cloud must reach before a pad is placed under it, and the cloud it left. */
    private double climbTop = Double.NaN;
    /**
     * The cloud a climb began on, cleared once the climb's pad is made.
     */
    @Nullable private BlockPos climbFrom;
    /** Where the current leap off the ground began, and whether the air pad has been made. */
    private double takeoffY = Double.NaN;
    private boolean airPadDone;
    /** How long the player has been crouching on a cloud. */
    private int stillTicks;
    /** How many blocks below a spot must be free for it to count as a drop. */
    static final int DROP = 3;

    public BasicAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override public String getVariantId() { return "basic"; }

    @Override
    public java.util.List<AllayBoons.Boon> getBoons() {
        return java.util.List.of(AllayBoons.Boon.CLOUD_STEP);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PUFF, CLOUD_PUFF);
        builder.define(DATA_RESTING, 0);
        builder.define(DATA_EXHAUSTED, 0);
    }

    /** Seconds left of the rescue lockout, synced to the client. */
    public int getCloudExhaustedSeconds() {
        // Rounds ticks up to whole seconds, so 6000 shows 300 and a single tick left still shows
        // 1. Zero shows only when the lockout is over.
        return level().isClientSide() ? entityData.get(DATA_EXHAUSTED) : (exhausted + 19) / 20;
    }

    /** The puff in the tank, synced to the client. */
    public int getCloudPuff() {
        return level().isClientSide() ? entityData.get(DATA_PUFF) : puff;
    }

    /** Whether the puff ran dry and hasn't refilled to {@link #USABLE_PUFF} yet, synced to the client. */
    public boolean isCloudTired() {
        return level().isClientSide() ? entityData.get(DATA_RESTING) != 0 : tired;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            // Runs before syncing, so the client sees this tick's values.
            recover();
            entityData.set(DATA_PUFF, puff);
            entityData.set(DATA_RESTING, tired ? 1 : 0);
            entityData.set(DATA_EXHAUSTED, getCloudExhaustedSeconds());
            setSkillGauge(puff / (float) CLOUD_PUFF, tired, getCloudExhaustedSeconds());
        }
    }

    @Override
    public AllaySkill getSkill() {
        return AllaySkill.CLOUD_STEP;
    }

    @Override
    protected void tickPower(Player player) {
        AllayBoons.give(player, AllayBoons.Boon.CLOUD_STEP);
        if (level() instanceof ServerLevel level) {
            // The player's spot last tick, null on the first.
            Vec3 was = lastSpot;
            lastSpot = player.position();
            // Standing on a cloud shows the skill gauge.
            if (level.getBlockState(BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ()))
                    .getBlock() instanceof CloudBlock) {
                showSkillGauge();
            }
            if (catching > 0) {
                catching--;
                // Keep the rescued fall harmless until the player lands.
                player.resetFallDistance();
                if (player.onGround()) catching = 0;
            }

            // Holding shift while falling asks for a rescue cushion.
            if (player.isShiftKeyDown() && exhausted == 0 && catchFall(level, player)) return;

            if (!player.getAbilities().flying && !player.isPassenger() && !player.isInWater() && skillsOn(player)) {
                // On the first tick there is no earlier spot, so motion reads as zero and
                // cloudSpot falls back to facing.
                Vec3 moved = was == null ? Vec3.ZERO : player.position().subtract(was);
                BlockPos on = cloudUnder(level, player);
                BlockPos under = on != null ? on
                        : BlockPos.containing(player.getX(), player.getY() - 0.5, player.getZ());
                boolean canMake = !tired && exhausted == 0 && !level.environmentAttributes()
                        .getValue(EnvironmentAttributes.WATER_EVAPORATES, blockPosition());
                boolean onCloud = on != null;

                // In the air, pads are only made for climbs off a cloud and for hops over a drop.
                if (!player.onGround()) {
                    stillTicks = 0;
                    // A jump up off a cloud gets a pad once the player rises a block above it.
                    if (Double.isNaN(climbTop) && canMake && was != null && moved.y > 0.2
                            && level.getBlockState(BlockPos.containing(was.x, was.y - 0.5, was.z))
                                    .is(ModBlocks.CLOUD.get())) {
                        // Rounds the take-off height to the nearest half block and adds one block.
                        // For example, 64.48 gives 64.5, so climbTop is 65.5, and the pad is made
                        // at top 131, the lower half of block 65.
                        climbTop = Math.round(was.y * 2) / 2.0 + 1.0;
                        climbFrom = BlockPos.containing(was.x, was.y - 0.5, was.z);
                    }
                    // The 0.02 margin keeps the player just above the new pad's surface when it
                    // appears.
                    if (!Double.isNaN(climbTop) && player.getY() >= climbTop + 0.02) {
                        // The new pad replaces the cloud layer jumped from.
                        if (makePad(level, player, BlockPos.containing(player.getX(), 0, player.getZ()),
                                (int) Math.round(climbTop * 2)) && climbFrom != null) {
                            clearLayer(level, climbFrom);
                        }
                        climbTop = Double.NaN;
                        airPadDone = true;
                    }
                    // Coming back down after a small hop over a drop gets one pad at takeoff height.
                    double overTakeoff = player.getY() - takeoffY;
                    // Only while coming back down to within 0.6 of take-off height, and at most
                    // once per leap, because airPadDone stays set until the player lands.
                    if (!airPadDone && canMake && !tired && moved.y < 0 && overTakeoff >= 0 && overTakeoff < 0.6
                            && !level.environmentAttributes()
                                    .getValue(EnvironmentAttributes.WATER_EVAPORATES, blockPosition())) {
                        int top = (int) Math.round(takeoffY * 2);
                        BlockPos column = BlockPos.containing(player.getX(), 0, player.getZ());
                        // Checks the block under the pad's and the two below it. Take-off at 64.0
                        // gives top 128, so blocks 63, 62 and 61 must have no collision.
                        if (emptyBelow(level, new BlockPos(column.getX(),
                                Math.floorDiv(top - 1, 2), column.getZ()))) {
                            airPadDone = true;
                            if (makePad(level, player, column, top)) onClouds = true;
                        }
                    }
                    return;
                }
                // Landing ends any climb or leap, and the next one is measured from here.
                climbTop = Double.NaN;
                takeoffY = player.getY();
                airPadDone = false;
                if (onCloud) {
                    // Clouds slow the player walking on them.
                    slowPlayer(player);
                } else {
                    onClouds = false;
                    walkedFrom = null;
                }
                boolean moving = AllayInteractKey.isMoving(player);
                // Crouching on a cloud for a few ticks sinks the pad by half a block.
                stillTicks = onCloud && player.isShiftKeyDown() ? stillTicks + 1 : 0;
                if (onCloud && canMake && stillTicks >= SINK_AFTER) {
                    // After a sink the count restarts at -5, so the next one needs ten more
                    // crouching ticks rather than five.
                    stillTicks = -SINK_AFTER;
                    BlockState cloud = level.getBlockState(under);
                    // This is the current pad's surface in half blocks, less one, so the rebuild
                    // lands half a block lower. An upper pad in block 63 gives 126 + 2 - 1 = 127,
                    // the lower half of block 63. A lower pad in block 64 gives 128, the upper
                    // half of block 63.
                    int top = under.getY() * 2 + (cloud.getValue(CloudBlock.UPPER) ? 2 : 1) - 1;
                    BlockPos column = BlockPos.containing(player.getX(), 0, player.getZ());
                    BlockPos lower = new BlockPos(column.getX(),
                            Math.floorMod(top, 2) == 0 ? top / 2 - 1 : Math.floorDiv(top, 2), column.getZ());
                    BlockState there = level.getBlockState(lower);
                    // The lower spot is taken: remove the pad and let the player drop.
                    if (!there.isAir() && (!there.is(ModBlocks.CLOUD.get()) || lower.getY() != under.getY())) {
                        clearLayer(level, under);
                        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                                player.getX(), under.getY() + 0.5, player.getZ(), 12, 0.8, 0.1, 0.8, 0.01);
                        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                                net.minecraft.sounds.SoundEvents.WOOL_BREAK,
                                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
                        leaveClouds();
                        // Holds off new pads for a few ticks after a sink or a drop.
                        cloudWait = SINK_WAIT;
                    } else {
                        // Rebuild the pad half a block lower.
                        clearLayer(level, under);
                        makePad(level, player, column, top);
                        cloudWait = SINK_WAIT;
                    }
                } else if (onClouds && onCloud) {
                    // Each block walked along the clouds uses a puff.
                    if (walkedFrom == null) {
                        walkedFrom = player.position();
                    } else if (Math.max(Math.abs(player.getX() - walkedFrom.x),
                            Math.abs(player.getZ() - walkedFrom.z)) >= 1.0 && puff > 0) {
                        walkedFrom = player.position();
                        usePuff(player);
                    }
                }
                // Crouching on a cloud is for sinking, so it makes no new pad ahead.
                if (!tired && cloudWait <= 0 && moving && !(onCloud && player.isShiftKeyDown())) {
                    Spot spot = cloudSpot(level, player, moved);
                    // On a cloud, pads extend the path; off one, only over a drop.
                    if (spot != null && (onCloud || dropAhead(level, spot))) {
                        if (level.environmentAttributes()
                                .getValue(EnvironmentAttributes.WATER_EVAPORATES, blockPosition())) {
                            // The too-hot line is said once until leaveClouds resets it.
                            if (!saidTooHot) {
                                saidTooHot = true;
                                ActionBar.say(player, this,
                                        Component.translatable("speech.allayfolks.cloud_too_hot"));
                            }
                            return;
                        }
                        makePad(level, player, spot.center(), spot.top());
                    }
                }
            } else {
                leaveClouds();
            }
        }
    }

    /**
     * The cloud block under the player's feet: the one straight below, else the nearest one
     * under their bounding box.
     */
    @Nullable
    static BlockPos cloudUnder(ServerLevel level, Player player) {
        double y = player.getY() - 0.2;
        BlockPos middle = BlockPos.containing(player.getX(), y, player.getZ());
        if (level.getBlockState(middle).is(ModBlocks.CLOUD.get())) return middle;
        net.minecraft.world.phys.AABB feet = player.getBoundingBox();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // The 1e-7 keeps a box edge lying exactly on a block boundary from adding the next column.
        for (int x = Mth.floor(feet.minX); x <= Mth.floor(feet.maxX - 1e-7); x++) {
            for (int z = Mth.floor(feet.minZ); z <= Mth.floor(feet.maxZ - 1e-7); z++) {
                BlockPos at = new BlockPos(x, middle.getY(), z);
                // Both points share a y, so this compares horizontal distance only.
                double distance = net.minecraft.world.phys.Vec3.atCenterOf(at)
                        .distanceToSqr(player.getX(), at.getY() + 0.5, player.getZ());
                if (distance < bestDistance && level.getBlockState(at).is(ModBlocks.CLOUD.get())) {
                    best = at;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    /**
     * Takeoff and the air pad flag are kept, because landing resets them.
     */
    private void leaveClouds() {
        saidTooHot = false;
        onClouds = false;
        walkedFrom = null;
        climbTop = Double.NaN;
        stillTicks = 0;
    }

    /** Whether the spot ahead is over a drop. */
    private static boolean dropAhead(ServerLevel level, Spot spot) {
        return emptyBelow(level, spot.center());
    }

    /** Whether the block and those under it, {@link #DROP} in all, have no collision. */
    private static boolean emptyBelow(ServerLevel level, BlockPos from) {
        for (int down = 0; down < DROP; down++) {
            BlockPos at = from.below(down);
            if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return false;
        }
        return true;
    }

    /**
     * top counts half blocks: even means the upper half of block top/2 - 1, odd the lower half of
     * block top/2. For example, top 128 gives the upper half of block 63 with its surface at 64,
     * and top 129 gives the lower half of block 64 with its surface at 64.5.
     */
    private boolean makePad(ServerLevel level, Player player, BlockPos column, int top) {
        boolean upper = Math.floorMod(top, 2) == 0;
        BlockPos at = new BlockPos(column.getX(),
                upper ? top / 2 - 1 : Math.floorDiv(top, 2), column.getZ());
        if (!CloudBlock.placePad(level, at, upper, player)) return false;
        cloudWait = CLOUD_EVERY;
        sinceCloud = 0;
        Vec3 from = position().add(0, 0.4, 0);
        Vec3 to = Vec3.atCenterOf(at);
        for (int i = 1; i <= 6; i++) {
            Vec3 p = from.lerp(to, i / 6.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
        }
        // Only the first pad of a path costs puff. The walk along it is charged per block in
        // tickPower.
        if (!onClouds) {
            // The first pad of a path costs a puff.
            onClouds = true;
            walkedFrom = null;
            usePuff(player);
        }
        return true;
    }

    /**
     * Catches a real fall with a cloud cushion on the ground below, then locks out cloud making
     * for {@link #RESCUE_EXHAUSTED_TICKS} and empties the puff.
     */
    private boolean catchFall(ServerLevel level, Player player) {
        if (player.onGround() || player.getAbilities().flying
                || player.getAbilities().invulnerable || player.isFallFlying()
                || player.isPassenger() || player.isInWater()
                || player.hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING)
                || level.environmentAttributes().getValue(EnvironmentAttributes.WATER_EVAPORATES, blockPosition())) {
            return false;
        }
        // Find the ground within reach; a liquid gives no cushion.
        BlockPos feet = BlockPos.containing(player.getX(), player.getY(), player.getZ());
        BlockPos cushion = null;
        // Looks at the 11 blocks from one to eleven below the feet. The cushion goes in the free
        // cell above the first solid one. Reaching a fluid first gives no cushion.
        for (int down = 0; down <= RESCUE_REACH; down++) {
            BlockPos below = feet.below(down + 1);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                    || !level.getFluidState(below).isEmpty()) {
                cushion = level.getFluidState(below).isEmpty() ? below.above() : null;
                break;
            }
        }
        // A short fall gets no rescue. For example, 2.5 blocks fallen with the cushion 0.8 below
        // makes 3.3 in all, so it returns false.
        if (cushion == null || player.fallDistance < 2
                || player.fallDistance + (player.getY() - cushion.getY()) <= 3.5) {
            return false;
        }
        if (!CloudBlock.placePad(level, cushion, false, player)) return false;
        // Slow the fall and clear its damage.
        Vec3 motion = player.getDeltaMovement();
        // Horizontal speed keeps 30%. Downward speed is capped at 0.15 per tick, and an upward
        // speed is kept.
        player.setDeltaMovement(motion.x * 0.3, Math.max(motion.y, -0.15), motion.z * 0.3);
        // Makes the server-set velocity reach the client, which moves its own player.
        player.syncVelocity = true;
        player.resetFallDistance();
        // For up to 60 ticks, or until landing, tickPower keeps clearing the fall distance.
        catching = 60;
        exhausted = RESCUE_EXHAUSTED_TICKS;
        // With the tank empty, pads return only after the lockout plus 10 refills of 40 ticks,
        // which is 400 ticks.
        puff = 0;
        tired = true;
        onClouds = false;
        walkedFrom = null;
        sinceCloud = 0;
        Vec3 from = position().add(0, 0.4, 0);
        Vec3 to = Vec3.atBottomCenterOf(cushion);
        for (int i = 1; i <= 10; i++) {
            Vec3 p = from.lerp(to, i / 10.0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    p.x, p.y, p.z, 2, 0.1, 0.1, 0.1, 0.0);
        }
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                to.x, to.y + 0.5, to.z, 20, 0.8, 0.2, 0.8, 0.02);
        level.playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.ALLAY_THROW,
                net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 0.8f);
        speak(player, Component.translatable("speech.allayfolks.cloud_rescue"));
        return true;
    }

    /** Flood-clear a connected layer of pad, capped in size and reach. */
    private static void clearLayer(ServerLevel level, BlockPos start) {
        BlockState first = level.getBlockState(start);
        if (!first.is(ModBlocks.CLOUD.get())) return;
        boolean upper = first.getValue(CloudBlock.UPPER);
        java.util.ArrayDeque<BlockPos> todo = new java.util.ArrayDeque<>(java.util.List.of(start.immutable()));
        java.util.Set<BlockPos> seen = new java.util.HashSet<>(todo);
        // The cap counts cells seen, not removed. Together with the 12-block reach, at most 625
        // cells, it bounds the work on a huge layer.
        while (!todo.isEmpty() && seen.size() < 400) {
            BlockPos at = todo.poll();
            level.removeBlock(at, false);
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos next = at.offset(dx, 0, dz);
                    BlockState state = level.getBlockState(next);
                    // Stay on the same layer, within 12 blocks of the start.
                    if (Math.abs(next.getX() - start.getX()) > 12
                            || Math.abs(next.getZ() - start.getZ()) > 12) continue;
                    // Only cloud of the same half as the start is followed, so a layer half a
                    // block above or below stays.
                    if (state.is(ModBlocks.CLOUD.get())
                            && state.getValue(CloudBlock.UPPER) == upper && seen.add(next)) {
                        todo.add(next);
                    }
                }
        }
    }

    /**
     * Whether this player may use cloud pads: true when none of their basic allays are nearby,
     * or at least one of them isn't tired.
     */
    public static boolean holdsClouds(Player player) {
        // Only this player's basic allays within 32 blocks are counted.
        List<BasicAllay> theirs = player.level().getEntitiesOfClass(
                BasicAllay.class, player.getBoundingBox().inflate(32),
                allay -> allay.getPowerPlayer() == player);
        return theirs.isEmpty() || theirs.stream().anyMatch(allay -> !allay.isCloudTired());
    }

    private void usePuff(Player player) {
        sinceCloud = 0;
        if (--puff <= 0) {
            puff = 0;
            tired = true;
            onClouds = false;
            walkedFrom = null;
            speak(player, Component.translatable("speech.allayfolks.cloud_tired"));
        }
    }

    private void recover() {
        if (cloudWait > 0) cloudWait--;
        // Nothing refills during the rescue lockout.
        if (exhausted > 0) {
            exhausted--;
            return;
        }
        // sinceCloud is reset by every pad and puff used, so refilling begins only after 40 idle
        // ticks. A full tank from empty takes 32 × 40 = 1280 ticks.
        if (puff < CLOUD_PUFF && ++sinceCloud >= PUFF_BACK_TICKS) {
            sinceCloud = 0;
            puff++;
        }
        // Tiredness clears at 10 puff, not at 1, so a drained tank can't be reused one puff at a
        // time.
        if (tired && puff >= USABLE_PUFF) {
            tired = false;
            Component rested = Component.translatable("speech.allayfolks.cloud_rested");
            Player player = getPowerPlayer();
            if (player != null) {
                speak(player, rested);
            } else {
                report(rested);
            }
        }
    }

    /** Shows the speech on the player's action bar and reports it. */
    private void speak(Player player, Component speech) {
        ActionBar.say(player, this, speech);
        report(speech);
    }

    record Spot(BlockPos center, int top) {}

    /**
     * The pad spot one cell ahead of the player's motion, or of their facing when still, if any
     * cell of the 3x3 around it is air.
     */
    @Nullable
    static Spot cloudSpot(ServerLevel level, Player player, Vec3 moved) {
        BlockPos under = BlockPos.containing(player.getX(), player.getY() - 0.5, player.getZ());
        double dx = moved.x;
        double dz = moved.z;
        // Not moving: use the facing direction.
        if (dx * dx + dz * dz < 1.0E-4) {
            float yaw = player.getYRot() * Mth.DEG_TO_RAD;
            // Minecraft yaw: 0 faces +Z, and 90 faces -X.
            dx = -Mth.sin(yaw);
            dz = Mth.cos(yaw);
        }
        double length = Math.sqrt(dx * dx + dz * dz);
        // An axis counts only above 38% of the motion, so headings within about 22° of an axis
        // step along that axis alone, and diagonals step both.
        int stepX = Math.abs(dx) > length * 0.38 ? (int) Math.signum(dx) : 0;
        int stepZ = Math.abs(dz) > length * 0.38 ? (int) Math.signum(dz) : 0;
        int top = (int) Math.round(player.getY() * 2);
        boolean upper = Math.floorMod(top, 2) == 0;
        BlockPos center = new BlockPos(under.getX() + stepX,
                upper ? top / 2 - 1 : Math.floorDiv(top, 2), under.getZ() + stepZ);
        // Null only when the whole 3x3 at that layer is filled.
        for (BlockPos spot : BlockPos.betweenClosed(center.offset(-1, 0, -1), center.offset(1, 0, 1))) {
            if (level.getBlockState(spot).isAir()) return new Spot(center, top);
        }
        return null;
    }

    // --- Saved state ---------------------------------------------------------------------

    @Override
    public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        tag.putInt("CloudPuff", puff);
        tag.putBoolean("CloudTired", tired);
        tag.putInt("CloudExhausted", exhausted);
    }

    @Override
    public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // A missing tag loads a full tank. A stored value is clamped to 0..CLOUD_PUFF.
        puff = tag.contains("CloudPuff") ? Mth.clamp(tag.getIntOr("CloudPuff", 0), 0, CLOUD_PUFF) : CLOUD_PUFF;
        // A positive "CloudRest" value also loads as tired.
        tired = tag.getBooleanOr("CloudTired", false) || tag.getIntOr("CloudRest", 0) > 0;
        exhausted = Mth.clamp(tag.getIntOr("CloudExhausted", 0), 0, RESCUE_EXHAUSTED_TICKS);
    }

}
