package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.block.AllayChestBlockEntity;
import com.renronix.allayfolks.block.AllayHomeBlockEntity;
import com.renronix.allayfolks.block.AllayHomeEntrance;
import com.renronix.allayfolks.entity.job.AllayJob;
import com.renronix.allayfolks.entity.job.ChefJob;
import com.renronix.allayfolks.entity.job.GardenerJob;
import com.renronix.allayfolks.event.ActionBar;
import com.renronix.allayfolks.event.CompanionTeleports;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModDataComponents;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.util.AirAndWaterRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

/**
 * The home-life half of an allay: where it lives, the trip there, the greeting
 * at the door, sleeping in, coffee in the morning, and shying away from
 * hostiles.
 */
final class AllayHomeLife {
    /** How long the morning coffee lasts. */
    static final int MORNING_COFFEE_TICKS = 100;
    private static final int STAY_OUT_AFTER_LEAVING_TICKS = 400;
    private static final int GIVE_UP_HOME_TRIP_TICKS = 1200;
    private static final int NIGHT_POP_HOME_TICKS = 400;
    /**
     * About 10 seconds at 20 ticks per second, counted only while homeless.
     */
    private static final int HOME_SEARCH_INTERVAL_TICKS = 200;
    /**
     * A radius of 2 chunks scans a 5 by 5 area, 25 chunks.
     */
    private static final int HOME_SEARCH_CHUNK_RADIUS = 2;
    private static final double ENTER_HOME_DISTANCE = 0.6;
    private static final double HOME_FINAL_APPROACH_DISTANCE = 2.0;
    /**
     * Ticks without a gain of more than 0.3 blocks before the allay counts as stuck.
     */
    private static final int HOME_NO_PROGRESS_TICKS = 80;
    private static final double HOME_HOP_DISTANCE = 10.0;
    private static final float HOME_TRIP_SPEED = 1.5f;
    private static final int HOME_WANDER_RADIUS = 10;
    /** How far an allay without a job may stray from home before it's called back. */
    private static final double HOME_LEASH_DISTANCE = 16.0;
    private static final double WORKER_LEASH_SLACK = 16.0;
    /** How long an allay stands at its door greeting a visitor. */
    private static final int GREET_AT_DOOR_TICKS = 100;
    private static final double BACK_HOME_DISTANCE = 4.0;
    /**
     * 600 ticks is 30 seconds. It is kept from running out while the allay is still far away.
     */
    private static final int ANSWER_KNOCK_MAX_TICKS = 600;
    /** Past this distance from the door, an allay answering a call may be teleported there. */
    private static final double ANSWER_KNOCK_TELEPORT_DISTANCE = 40.0;
    /** With no player this close, nobody sees the allay being teleported. */
    private static final double UNSEEN_DISTANCE = 48.0;
    private static final int THREAT_SCAN_INTERVAL_TICKS = 10;
    /**
     * Hostiles are remembered 60 ticks past the last scan that saw them, players 80.
     */
    private static final int STAY_SCARED_TICKS = 60;
    private static final int STAY_SCARED_PLAYER_TICKS = 80;
    private static final float FLEE_SPEED = 2.0f;
    private static final int FLEE_DISTANCE = 12;

    private final AbstractModAllay allay;

    @Nullable
    private BlockPos homePos;
    @Nullable
    private ResourceKey<Level> homeDimension;
    @Nullable
    private Block homeKind;
    private int stayOutOfHomeTicks;
    private int homeTripTicks;
    /**
     * MAX_VALUE means no distance has been measured on this trip yet.
     */
    private double closestToHome = Double.MAX_VALUE;
    private int noProgressTicks;
    /**
     * Starting at -100 makes the first approach look like it follows a pause, so progress tracking
     * starts fresh.
     */
    private int lastApproachTick = -100;
    private int homeSearchCooldown;
    private int answeringKnockTicks;
    private boolean homeCallEntersHome;
    private int greetingTicks;
    @Nullable
    private LivingEntity threat;
    private int scaredTicks;
    private boolean sleptInside;
    private int morningTicks;

    AllayHomeLife(AbstractModAllay allay) {
        this.allay = allay;
    }

    @Nullable
    BlockPos getHomePos() {
        return homePos;
    }

    /** Sets where this allay lives, in the dimension it is in now. */
    void setHomePos(@Nullable BlockPos pos) {
        homePos = pos;
        homeDimension = pos != null ? allay.level().dimension() : null;
        // The kind is read again from the block the next time it is loaded.
        homeKind = null;
    }

    /** An item of this allay's home block, or empty while it is homeless. */
    ItemStack homeItem() {
        if (homePos == null) {
            return ItemStack.EMPTY;
        }
        // Read the current block when we can; the cached kind covers the unloaded case.
        var level = homeLevel();
        if (level != null && level.isLoaded(homePos)
                && level.getBlockState(homePos).getBlock() instanceof AllayHomeEntrance) {
            homeKind = level.getBlockState(homePos).getBlock();
        }
        // With no kind ever seen, the item falls back to an allay door.
        ItemStack kind = new ItemStack(homeKind != null ? homeKind : ModBlocks.ALLAY_DOOR.get());
        // Stamped with this allay's own theme.
        kind.set(ModDataComponents.CHEST_THEME.get(), AllayHomeBlockEntity.themeOf(allay.getType()));
        return kind;
    }

    /**
     * The dimension this home stands in — null while the allay is homeless. A
     * home without a stored dimension is taken to be in the allay's current one.
     */
    @Nullable
    ResourceKey<Level> homeDimension() {
        return homePos == null ? null : homeDimension != null ? homeDimension : allay.level().dimension();
    }

    /** Is the home in the dimension this allay is standing in? */
    boolean isHomeHere() {
        // A home with no stored dimension counts as here.
        return homeDimension == null || homeDimension == allay.level().dimension();
    }

    /**
     * Moves this allay in to a different home, or out entirely with {@code null}.
     * The new home is claimed before the old one is given up.
     *
     * @return false if the new home couldn't be claimed
     */
    boolean changeHome(@Nullable BlockPos newHome) {
        // The same home, or null to null, succeeds without unclaiming and reclaiming the same
        // block.
        if (Objects.equals(newHome, homePos)) {
            return true;
        }
        // A claim needs the home's block entity loaded in this level. A home elsewhere or unloaded
        // returns false, and the old home stays as it was.
        if (newHome != null && (!(homeAt(newHome) instanceof AllayHomeBlockEntity newBe) || !newBe.claim(allay.getUUID()))) {
            return false;
        }
        // Only after the new home is in hand do we give up the old one.
        if (homePos != null && !allay.level().isClientSide() && homeLevel() != null
                && homeLevel().getBlockEntity(homePos) instanceof AllayHomeBlockEntity oldBe) {
            oldBe.unclaim(allay.getUUID());
        }
        homePos = newHome;
        homeDimension = newHome != null ? allay.level().dimension() : null;
        homeKind = null;
        return true;
    }

    /** The level the home stands in — this one (maybe unloaded), another dim, or none. */
    @Nullable
    private Level homeLevel() {
        if (isHomeHere()) {
            return allay.level();
        }
        return allay.level().getServer() != null ? allay.level().getServer().getLevel(homeDimension) : null;
    }

    /**
     * The home is in another dimension: teleports the allay to its door there.
     * A home dimension that no longer exists leaves the allay homeless.
     *
     * @return whether the allay is mid-crossing and this tick is taken
     */
    private boolean returnFromOtherDimension() {
        AbstractModAllay allay = this.allay;
        // A home away from here always has a stored dimension, and the crossing is done only on
        // the server.
        if (homePos == null || isHomeHere() || !(allay.level() instanceof ServerLevel level)) {
            return false;
        }
        // A null level means that dimension no longer exists.
        ServerLevel home = level.getServer().getLevel(homeDimension);
        if (home == null) {
            changeHome(null);
            return false;
        }
        // Keep the home's chunk loaded so the crossing has somewhere to land.
        CompanionTeleports.holdChunk(home, homePos);
        // Shifting right by 4 turns block coordinates into chunk coordinates, so x = -17 gives
        // chunk -2. getChunkNow never loads a chunk; it returns null until the chunk is there.
        if (home.getChunkSource().getChunkNow(homePos.getX() >> 4, homePos.getZ() >> 4) == null) {
            // Hold position and wait until the home's chunk is loaded.
            allay.getNavigation().stop();
            // Returning true skips the rest of tick while the allay waits. The chunk is held again
            // on every waiting tick.
            return true;
        }
        level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3, allay.getZ(), 12, 0.2, 0.3, 0.2, 0.02);
        // The allay lands at the bottom center of the block above the home, with no motion and
        // level pitch.
        Vec3 door = Vec3.atBottomCenterOf(homePos.above());
        allay.teleport(new TeleportTransition(home, door, Vec3.ZERO, allay.getYRot(), 0.0f, TeleportTransition.DO_NOTHING));
        return true;
    }

    @Nullable
    private AllayHomeBlockEntity homeAt(BlockPos pos) {
        return allay.level().isLoaded(pos) && allay.level().getBlockEntity(pos) instanceof AllayHomeBlockEntity entity
                ? entity : null;
    }

    /** If this allay's home is in this dimension, keep it claimed; a home that refuses is dropped. */
    private void keepLinked() {
        // This runs once a second, and only for a home in this dimension.
        if (homePos == null || allay.tickCount % 20 != 0 || !isHomeHere()) {
            return;
        }
        AllayHomeBlockEntity entity = homeAt(homePos);
        // A missing or unloaded block entity keeps the home. Only a claim that is actually refused
        // drops it.
        if (entity != null && !entity.claim(allay.getUUID())) {
            homePos = null;
        }
    }

    /**
     * This allay's home is gone. Reported always, and shown in the owner's
     * action bar too when the owner is nearby.
     */
    private void homeLost(BlockPos gone) {
        AbstractModAllay allay = this.allay;
        // A work chest on the same block as the lost home is cleared too.
        if (gone.equals(allay.getWorkChest())) {
            allay.setWorkChest(null);
        }
        Component message = Component.translatable("message.allayfolks.home_gone", allay.getDisplayName());
        allay.report(message);
        if (allay.getOwner() instanceof ServerPlayer player && player.level() == allay.level()
                && player.distanceToSqr(allay) < 64.0 * 64.0) {
            ActionBar.show(player, message, allay);
        }
    }

    /**
     * Where the allay goes in and out of its home, as named by the home block.
     * An unloaded home gets a guess.
     */
    private Vec3 homeEntrance() {
        Level level = allay.level();
        // For an unloaded home this guesses one block above the home block's center.
        if (!level.isLoaded(homePos)) {
            return Vec3.atCenterOf(homePos).add(0, 1, 0);
        }
        BlockState state = level.getBlockState(homePos);
        if (state.getBlock() instanceof AllayHomeEntrance entrance) {
            return entrance.exitPoint(homePos, state, allay, false);
        }
        // A home block that is no longer an entrance leaves only its own center to aim at.
        return Vec3.atCenterOf(homePos);
    }

    /** Is this allay close enough to its home's entrance to go in? */
    private boolean isAtHomeEntrance() {
        // Within 0.6 blocks, compared squared as 0.36.
        return allay.position().distanceToSqr(homeEntrance()) <= ENTER_HOME_DISTANCE * ENTER_HOME_DISTANCE;
    }

    /** The block in front of the entrance, where navigation lets the allay stand. */
    private Vec3 frontOfHome() {
        Level level = allay.level();
        if (level.isLoaded(homePos)) {
            BlockState state = level.getBlockState(homePos);
            if (state.getBlock() instanceof AllayHomeEntrance entrance) {
                BlockPos front = homePos.relative(entrance.exitDirection(state));
                // A front block with any collision can't hold the allay, so the entrance is used
                // instead.
                if (level.getBlockState(front).getCollisionShape(level, front).isEmpty()) {
                    // Centers the allay's box in the front block. A body 0.6 tall gets y + 0.5 -
                    // 0.3 = y + 0.2.
                    return new Vec3(front.getX() + 0.5, front.getY() + 0.5 - allay.getBbHeight() / 2, front.getZ() + 0.5);
                }
            }
        }
        return homeEntrance();
    }

    /**
     * Flies to the home's entrance: by walk target to the front of the home from
     * afar, straight at the entrance for the last stretch, and snapping to the
     * front of the home when the trip stops getting any shorter close by.
     */
    private void flyToHomeEntrance(float speed) {
        Vec3 entrance = homeEntrance();
        double distance = allay.position().distanceTo(entrance);
        // A gap of more than 20 ticks since the last approach counts as a new trip. A stale
        // closest distance would otherwise read as no progress at once.
        if (allay.tickCount - lastApproachTick > 20) {
            // A pause in the trip starts the progress tracking over.
            closestToHome = Double.MAX_VALUE;
            noProgressTicks = 0;
        }
        lastApproachTick = allay.tickCount;
        // Only a gain of more than 0.3 blocks counts as progress, so small jitter around one spot
        // still adds up to being stuck.
        if (distance < closestToHome - 0.3) {
            closestToHome = distance;
            noProgressTicks = 0;
        } else if (++noProgressTicks > HOME_NO_PROGRESS_TICKS && distance < HOME_HOP_DISTANCE) {
            // Stuck near home: hop to the front of it.
            Vec3 front = frontOfHome();
            allay.snapTo(front.x, front.y, front.z, allay.getYRot(), allay.getXRot());
            allay.setDeltaMovement(Vec3.ZERO);
            allay.getNavigation().stop();
            // Progress is measured from the new spot after the hop.
            closestToHome = allay.position().distanceTo(entrance);
            noProgressTicks = 0;
        }
        // Navigation only aims at the block in front of the home. Within 2 blocks the walk target
        // is dropped and the move control steers straight at the entrance.
        if (distance <= HOME_FINAL_APPROACH_DISTANCE) {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
            allay.getMoveControl().setWantedPosition(entrance.x, entrance.y, entrance.z, speed);
        } else {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(frontOfHome(), speed, 0));
        }
    }

    private boolean goIn(AllayHomeBlockEntity home) {
        // Chests have their own way in; other homes take the allay as an occupant.
        if (home instanceof AllayChestBlockEntity chest) {
            return allay.startEnteringChest(chest);
        }
        return home.tryAddOccupant(allay);
    }

    /** Leaving the home starts the stay-out-of-home clock. */
    void onLeftHome(BlockPos fromHome) {
        // The home is taken from the block actually left, in the current dimension.
        homePos = fromHome;
        homeDimension = allay.level().dimension();
        stayOutOfHomeTicks = STAY_OUT_AFTER_LEAVING_TICKS;
        homeTripTicks = 0;
    }

    void clearStayOut() {
        stayOutOfHomeTicks = 0;
    }

    /** Asks this allay to come home and go in. */
    void answerKnock() {
        if (homePos != null) {
            answeringKnockTicks = ANSWER_KNOCK_MAX_TICKS;
            homeCallEntersHome = true;
            // The greeting is cleared because it outranks a call in tick and would otherwise hold
            // the allay at the door.
            greetingTicks = 0;
            allay.getNavigation().stop();
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /**
     * Comes to the door and stands there greeting a visitor. At home time it
     * also stops staying out, and puts on sleepwear if it's night.
     */
    void greetAtDoor() {
        // The greeting outranks calls and trips home for these 100 ticks.
        this.greetingTicks = GREET_AT_DOOR_TICKS;
        if (allay.isHomeTime(allay.level())) {
            if (allay.isNightTime(allay.level())) {
                allay.setSleepwear(true);
            }
            stayOutOfHomeTicks = 0;
        }
    }

    /** Plays out the door greeting: stand, face the nearest player, wave once. */
    private void tickGreeting() {
        AbstractModAllay allay = this.allay;
        greetingTicks--;
        // Wave shortly after the greeting starts.
        if (greetingTicks == GREET_AT_DOOR_TICKS - 5) {
            // The decrement comes first, so the wave lands on the fifth tick of the greeting.
            allay.triggerAnim("movement", "interact1");
        }
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.setDeltaMovement(allay.getDeltaMovement().scale(0.5));
        Player greeted = allay.level().getNearestPlayer(allay, 12.0);
        if (greeted != null) {
            allay.getLookControl().setLookAt(greeted, 30.0f, 30.0f);
        }
    }

    /** Whether the allay is answering a call home. */
    boolean isHeadingHome() {
        return answeringKnockTicks > 0;
    }

    /** Cancels a call home. */
    void cancelCall() {
        answeringKnockTicks = 0;
    }

    /** Cancels a call home and the current trip home. */
    void cancelCallAndTrip() {
        answeringKnockTicks = 0;
        homeTripTicks = 0;
    }

    /** Forgets any threat, call home and greeting. */
    void forgetThreatAndCalls() {
        threat = null;
        answeringKnockTicks = 0;
        greetingTicks = 0;
    }

    /**
     * Orders the allay to stay and, if it has a home, sends it back there to
     * stand beside it rather than go in.
     */
    void sendHome() {
        AbstractModAllay allay = this.allay;
        allay.orderedToStay = true;
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (homePos != null) {
            CompanionTeleports.holdChunk(allay);
            answeringKnockTicks = ANSWER_KNOCK_MAX_TICKS;
            homeCallEntersHome = false;
            // The stay-out clock starts so the allay stays beside the home rather than going in.
            stayOutOfHomeTicks = STAY_OUT_AFTER_LEAVING_TICKS;
        }
    }

    /**
     * Heads home on a call. From far away the allay is teleported to the door
     * when it is stuck or nobody is watching; close by it either goes in or,
     * when it was only called back, stops beside the home.
     */
    private void tickAnsweringKnock() {
        AbstractModAllay allay = this.allay;
        answeringKnockTicks--;
        Vec3 entrance = homeEntrance();
        double distanceSq = allay.position().distanceToSqr(entrance);
        if (distanceSq > ANSWER_KNOCK_TELEPORT_DISTANCE * ANSWER_KNOCK_TELEPORT_DISTANCE) {
            // A call isn't given up while the allay is still far away.
            answeringKnockTicks = Math.max(answeringKnockTicks, 2);
            CompanionTeleports.holdChunk(allay);
            // flyToHomeEntrance only hops and resets the counter within 10 blocks of home. Farther
            // out the counter keeps climbing, and past 80 ticks it marks the allay as stuck here.
            boolean cantWalk = noProgressTicks > HOME_NO_PROGRESS_TICKS;
            if ((cantWalk || allay.level().getNearestPlayer(allay, UNSEEN_DISTANCE) == null)
                    && allay.level() instanceof ServerLevel level) {
                // Only teleport once the home's position is ticking entities.
                if (level.isPositionEntityTicking(homePos)) {
                    // Only a stuck allay makes a poof and a sound. An unseen one just appears at
                    // the door.
                    if (cantWalk) {
                        level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3,
                                allay.getZ(), 12, 0.2, 0.3, 0.2, 0.02);
                        level.playSound(null, allay.getX(), allay.getY(), allay.getZ(),
                                SoundEvents.ALLAY_ITEM_TAKEN, allay.getSoundSource(), 0.8f, 1.3f);
                    }
                    noProgressTicks = 0;
                    // The snap lands on the entrance itself, not in front of it. A call that
                    // enters home then goes in on the next tick.
                    allay.snapTo(entrance.x, entrance.y, entrance.z, allay.getYRot(), allay.getXRot());
                    allay.setDeltaMovement(Vec3.ZERO);
                    allay.getNavigation().stop();
                    allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    return;
                }
                // Keep the home's chunk held until the allay arrives.
                if (allay.tickCount % 20 == 0) {
                    CompanionTeleports.holdChunk(level, homePos);
                }
            }
            // A call to go in flies at 2.0. A plain call back flies at the usual trip speed of
            // 1.5.
            flyToHomeEntrance(homeCallEntersHome ? 2.0f : HOME_TRIP_SPEED);
            return;
        }
        if (!homeCallEntersHome) {
            // Called back without going in: standing near the home is enough.
            if (distanceSq <= BACK_HOME_DISTANCE * BACK_HOME_DISTANCE) {
                answeringKnockTicks = 0;
                return;
            }
        } else if (isAtHomeEntrance()) {
            answeringKnockTicks = 0;
            // The call ends here whether or not goIn succeeds.
            if (allay.level().getBlockEntity(homePos) instanceof AllayHomeBlockEntity entity) {
                goIn(entity);
            }
            return;
        }
        flyToHomeEntrance(homeCallEntersHome ? 2.0f : HOME_TRIP_SPEED);
    }

    /**
     * Calls the allay back home when it strays too far: workers get their work
     * leash plus some slack, gardeners more still.
     */
    private void keepNearHome() {
        AbstractModAllay allay = this.allay;
        AllayJob job = allay.currentJob();
        // With no job the work leash is 32. The slack is then added to every value, e.g. 32 + 16 =
        // 48.
        double jobLeash = job != null ? job.workLeash() : 32;
        jobLeash += WORKER_LEASH_SLACK;
        // A worker within its leash returns before the tempting and call-back checks below.
        if (allay.hasJob() && homePos != null && allay.distanceToSqr(Vec3.atCenterOf(homePos)) <= jobLeash * jobLeash) {
            return;
        }
        boolean tendingTheGarden = allay.currentJob() instanceof GardenerJob;
        // A gardener with the default leash gets 32 + 16 + 32 = 80 blocks. An allay without a job
        // gets 16.
        double leash = tendingTheGarden ? jobLeash + 32
                : allay.hasJob() ? jobLeash : HOME_LEASH_DISTANCE;
        // A tempting player may lead the allay away during the day.
        if (allay.getTemptingPlayer() != null && !allay.isNightTime(allay.level())) {
            return;
        }
        // A leashed or riding allay is being taken somewhere, not called back.
        if (homePos != null && !isHeadingHome() && !allay.isLeashed() && !allay.isPassenger()) {
            // The distance check runs once a second.
            if (allay.tickCount % 20 == 0 && !(allay.distanceToSqr(Vec3.atCenterOf(homePos)) <= leash * leash)) {
                allay.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
                allay.unperch();
                allay.getNavigation().stop();
                allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                // A stray allay is called back only to stand beside its home, not to go in.
                answeringKnockTicks = ANSWER_KNOCK_MAX_TICKS;
                homeCallEntersHome = false;
            }
        }
    }

    /**
     * Runs the home behavior.
     *
     * @param homeBlock which home block this family wants (null = no homes)
     * @param pet       whether this allay is a pet: it lives in any home entrance,
     *                  is told when its home is gone, works its jobs, and never
     *                  searches for a free home itself
     */
    void tick(@Nullable Block homeBlock, boolean pet) {
        AbstractModAllay allay = this.allay;
        // The crossing comes first. While the allay waits or teleports, the stay-out countdown and
        // all other home behavior pause.
        if (returnFromOtherDimension()) {
            return;
        }
        if (stayOutOfHomeTicks > 0) {
            stayOutOfHomeTicks--;
        }
        // A pet doesn't follow a liked player around.
        if (pet) {
            allay.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
        }
        keepNearHome();
        // Going home for the night outranks perching and following a liked player.
        boolean goingHome = allay.isGoingHomeForNight();
        if (goingHome) {
            allay.unperch();
            allay.getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
        }
        // A non-pet busy with a player leaves home life alone, unless it is
        // going home for the night or answering a call.
        if (!pet && !goingHome && allay.isBusyWithPlayer() && !isHeadingHome()) {
            homeTripTicks = 0;
            threat = null;
            allay.clearHome();
            return;
        }
        // Nothing tempts a scared allay, or any allay at night.
        LivingEntity threat = updateThreat();
        // updateThreat runs every tick from here, so the scared timer keeps counting down.
        boolean canBeTempted = threat == null && !allay.isNightTime(allay.level());
        if (!canBeTempted) {
            allay.stopTempting();
            allay.setReaching(false);
        }
        // A tempted allay drops both a call home and a trip home.
        if (canBeTempted && allay.tickTempted()) {
            answeringKnockTicks = 0;
            homeTripTicks = 0;
            return;
        }
        // A family without homes only flees.
        if (homeBlock == null) {
            allay.clearHome();
            if (threat != null) {
                fleeFrom(threat);
            }
            return;
        }
        // Check every second that the home block is still there.
        if (homePos != null && allay.tickCount % 20 == 0 && allay.level().isLoaded(homePos)) {
            BlockState state = allay.level().getBlockState(homePos);
            // A pet accepts any entrance block as its home. Others need exactly their family's
            // block.
            boolean stillHome = pet ? state.getBlock() instanceof AllayHomeEntrance : state.is(homeBlock);
            if (!stillHome) {
                BlockPos gone = homePos;
                homePos = null;
                // A pet tells its owner its home is gone.
                if (pet) {
                    homeLost(gone);
                }
            } else {
                // The block's kind is cached so homeItem can still name it while the home is
                // unloaded.
                homeKind = state.getBlock();
            }
        }
        keepLinked();
        if (homePos == null) {
            allay.clearHome();
            // Now and then look for a free home of this kind nearby.
            if (--homeSearchCooldown <= 0) {
                homeSearchCooldown = HOME_SEARCH_INTERVAL_TICKS;
                // Pets and allay-door families never search. The cooldown only runs while the
                // allay is homeless, and it starts at 0, so the first search happens at once.
                BlockPos nearby = pet || homeBlock == ModBlocks.ALLAY_DOOR.get() ? null : findFreeHomeNearby(homeBlock);
                if (nearby != null) {
                    // If the claim is refused the allay stays homeless and tries again after the
                    // next interval.
                    changeHome(nearby);  // claims too
                }
            }
            if (threat != null) {
                fleeFrom(threat);
            }
            return;
        }
        // A job with a place of its own keeps the allay around there instead of the home.
        BlockPos hangout = allay.currentJob() != null ? allay.currentJob().hangout() : null;
        // The wander area is centered on the job's hangout when there is one, with that job's
        // radius. Otherwise it is the home, 10 blocks around.
        allay.setHomeTo(hangout != null ? hangout : homePos, hangout != null ? allay.currentJob().hangoutRadius() : HOME_WANDER_RADIUS);

        // Being scared cuts morning coffee, greetings and calls home short.
        boolean afraid = threat != null;
        // The order sets priority: coffee, then greeting, then a call home, then ordinary trips.
        // Each one that runs takes the whole tick.
        if (morningTicks > 0) {
            if (afraid) {
                stopMorningCoffee();
            } else {
                tickMorningCoffee();
                return;
            }
        }
        if (greetingTicks > 0) {
            if (afraid) {
                greetingTicks = 0;
            } else {
                tickGreeting();
                return;
            }
        }
        if (answeringKnockTicks > 0) {
            if (afraid) {
                answeringKnockTicks = 0;
            } else {
                tickAnsweringKnock();
                return;
            }
        }
        if (afraid || (stayOutOfHomeTicks <= 0 && wantsToGoHome())) {
            // Trips taken while afraid never count toward giving up. Calm trips give up after 400
            // ticks at night and 1200 by day.
            if (!afraid && ++homeTripTicks > (allay.isNightTime(allay.level()) ? NIGHT_POP_HOME_TICKS : GIVE_UP_HOME_TRIP_TICKS)) {
                // At night a loaded home pulls the allay onto its entrance. On the next tick the
                // entrance check lets it go in.
                if (allay.isNightTime(allay.level()) && allay.level().isLoaded(homePos)) {
                    Vec3 entrance = homeEntrance();
                    allay.snapTo(entrance.x, entrance.y, entrance.z, allay.getYRot(), allay.getXRot());
                    allay.setDeltaMovement(Vec3.ZERO);
                    allay.getNavigation().stop();
                    allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    homeTripTicks = 0;
                    return;
                }
                // Otherwise the allay gives up the trip, and the stay-out clock starts as if it
                // had just left.
                onLeftHome(homePos);
                return;
            }
            if (isAtHomeEntrance()) {
                // A scared allay that can't get in flees instead. A calm one gives up the trip.
                boolean entered = allay.level().getBlockEntity(homePos) instanceof AllayHomeBlockEntity entity && goIn(entity);
                if (!entered) {
                    if (afraid) {
                        fleeFrom(threat);
                    } else {
                        onLeftHome(homePos);
                    }
                }
                return;
            }
            flyToHomeEntrance(afraid ? FLEE_SPEED : HOME_TRIP_SPEED);
            return;
        }
        homeTripTicks = 0;
        // Only pets work their jobs here, and a job that takes the tick ends home life for that
        // tick.
        if (pet && allay.tickJobs()) {
            return;
        }
        if (!allay.isWithinHome()) {
            // Aiming at the home radius minus 2 brings the allay well inside its area, e.g. 8
            // blocks for the usual radius of 10.
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(allay.getHomePosition(), HOME_TRIP_SPEED, allay.getHomeRadius() - 2));
        }
    }

    private boolean wantsToGoHome() {
        // Mid-delivery isn't the time to curl up.
        if (allay.currentJob() instanceof ChefJob job && job.isOnAnOrder()) {
            return false;
        }
        return allay.isHomeTime(allay.level()) || allay.wantsShelterFromRain();
    }

    /**
     * The nearest hostile this tick, or {@code null} — with simple scared-of
     * memory so an allay that just bolted doesn't wander back the instant the
     * hostile steps out of range.
     */
    @Nullable
    private LivingEntity updateThreat() {
        AbstractModAllay allay = this.allay;
        // A dead or removed threat is dropped at once instead of waiting out the scared timer.
        if (threat != null && (!threat.isAlive() || threat.isRemoved())) {
            threat = null;
        }
        if (allay.tickCount % THREAT_SCAN_INTERVAL_TICKS == 0) {
            Mob nearby = AbstractModAllay.nearestHostile(allay.level(), allay.position(), AbstractModAllay.THREAT_RADIUS, allay);
            if (nearby != null) {
                threat = nearby;
                // Every scan that still finds a hostile within 5 blocks resets the 60 ticks. Fear
                // fades about 60 ticks after the hostile was last seen.
                scaredTicks = STAY_SCARED_TICKS;
            }
        }
        if (!allay.isTame()) {
            // A wild allay is also shy of players it doesn't trust yet.
            allay.shyness.tick();
            // A scary player fills the slot only when it is empty, so a hostile always takes
            // precedence over a player.
            if (threat instanceof Player player && allay.shyness.trusts(player)) {
                threat = null;
            }
            Player tooClose = allay.shyness.scaredOf();
            if (threat == null && tooClose != null) {
                threat = tooClose;
                scaredTicks = STAY_SCARED_PLAYER_TICKS;
            }
        }
        // This counts down every tick, including ticks where the threat was just found. A fresh
        // scare therefore lasts 59 more ticks.
        if (threat != null && --scaredTicks <= 0) {
            threat = null;
        }
        return threat;
    }

    boolean isScared() {
        return threat != null;
    }

    boolean isScaredOfPlayer() {
        return threat instanceof Player;
    }

    private void fleeFrom(LivingEntity threat) {
        AbstractModAllay allay = this.allay;
        // Between scans an existing walk target is kept. A new flee spot is chosen only on scan
        // ticks, or when there is no target.
        if (allay.tickCount % THREAT_SCAN_INTERVAL_TICKS != 0 && allay.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            return;
        }
        Vec3 away = allay.position().subtract(threat.position());
        // The spot is up to 12 blocks out and 7 up or down, aimed away from the threat within a
        // quarter turn either way.
        Vec3 target = AirAndWaterRandomPos.getPos(allay, FLEE_DISTANCE, 7, 0, away.x, away.z, Mth.HALF_PI);
        // A null spot leaves the allay's movement alone, and the search is tried again on a later
        // tick.
        if (target != null) {
            allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, FLEE_SPEED, 0));
        }
    }

    /**
     * A free home of this family in this dimension nearby, or {@code null}.
     * Only chunks already loaded around the allay are searched.
     */
    @Nullable
    private BlockPos findFreeHomeNearby(Block homeBlock) {
        AbstractModAllay allay = this.allay;
        if (!(allay.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        ChunkPos center = allay.chunkPosition();
        for (int cx = center.x() - HOME_SEARCH_CHUNK_RADIUS; cx <= center.x() + HOME_SEARCH_CHUNK_RADIUS; cx++) {
            for (int cz = center.z() - HOME_SEARCH_CHUNK_RADIUS; cz <= center.z() + HOME_SEARCH_CHUNK_RADIUS; cz++) {
                // Unloaded chunks come back null and are skipped, so the search never loads
                // chunks.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof AllayHomeBlockEntity home && home.isAvailableFor(allay.getUUID()) && home.getBlockState().is(homeBlock)) {
                        double distSq = allay.distanceToSqr(Vec3.atCenterOf(home.getBlockPos()));
                        // With a strict less-than, the first home found wins a tie.
                        if (distSq < bestDistSq) {
                            bestDistSq = distSq;
                            best = home.getBlockPos();
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Marks that the allay slept inside its home, so it has coffee on waking in the morning. */
    void sleptIn() {
        this.sleptInside = true;
    }

    void wakeUp() {
        // Waking at night keeps the flag, so coffee waits for a daytime wake.
        if (sleptInside && !allay.isNightTime(allay.level())) {
            sleptInside = false;
            morningTicks = MORNING_COFFEE_TICKS;
            allay.setDrinking(true);
        }
    }

    boolean isHavingCoffee() {
        return morningTicks > 0;
    }

    /** The morning pause: stand still, look at a nearby player, and sip now and then. */
    private void tickMorningCoffee() {
        AbstractModAllay allay = this.allay;
        // drunk counts up from 0 to 99 while morningTicks counts down.
        int drunk = MORNING_COFFEE_TICKS - morningTicks;
        morningTicks--;
        allay.getNavigation().stop();
        allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        allay.setDeltaMovement(allay.getDeltaMovement().scale(0.5));
        Player near = allay.level().getNearestPlayer(allay, 12.0);
        if (near != null) {
            allay.getLookControl().setLookAt(near, 20.0f, 20.0f);
        }
        if (drunk == 0) {
            allay.triggerAnim("movement", "eat");
        }
        // Sips fall where drunk is 15, 35, 55 and 75. The one at 95 is left out by the limit.
        if (drunk % 20 == 15 && drunk < MORNING_COFFEE_TICKS - 5) {
            allay.playSound(SoundEvents.GENERIC_DRINK.value(), 0.3f,
                    1.3f + (allay.getRandom().nextFloat() - 0.5f) * 0.2f);
        }
        if (morningTicks <= 0) {
            stopMorningCoffee();
        }
    }

    private void stopMorningCoffee() {
        morningTicks = 0;
        allay.setDrinking(false);
    }

    void save(CompoundTag tag) {
        if (homePos != null) {
            tag.store("HomePos", BlockPos.CODEC, homePos);
            // The dimension is always written, even when it's the current one.
            tag.putString("HomeDimension", (homeDimension != null ? homeDimension : allay.level().dimension())
                    .identifier().toString());
            if (homeKind != null) {
                tag.putString("HomeKind", BuiltInRegistries.BLOCK.getKey(homeKind).toString());
            }
        }
        tag.putInt("StayOutOfHomeTicks", stayOutOfHomeTicks);
        tag.putBoolean("SleptInside", sleptInside);
    }

    void load(CompoundTag tag) {
        homePos = tag.read("HomePos", BlockPos.CODEC).orElse(null);
        // No stored dimension means the dimension the allay is in.
        Identifier dim = Identifier.tryParse(tag.getStringOr("HomeDimension", ""));
        // A dimension is kept only with a home and a readable id. Otherwise null means the allay's
        // current dimension.
        homeDimension = homePos != null && tag.contains("HomeDimension") && dim != null
                ? ResourceKey.create(Registries.DIMENSION, dim) : null;
        // The block's registry name: only an entrance is worth holding onto.
        Identifier kind = Identifier.tryParse(tag.getStringOr("HomeKind", ""));
        // An id that doesn't name an entrance block leaves the cached kind empty.
        homeKind = homePos != null && kind != null && BuiltInRegistries.BLOCK.getValue(kind) instanceof AllayHomeEntrance
                ? BuiltInRegistries.BLOCK.getValue(kind) : null;
        stayOutOfHomeTicks = tag.getIntOr("StayOutOfHomeTicks", 0);
        sleptInside = tag.getBooleanOr("SleptInside", false);
    }
}
