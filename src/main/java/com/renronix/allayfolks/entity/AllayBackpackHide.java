package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.job.MinerJob;
import com.renronix.allayfolks.entity.variant.SpiritAllay;
import com.renronix.allayfolks.item.AllayBackpacks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * A tamed companion hiding in its owner's backpack. This is a state machine owned by the allay and driven off
 * its tick: it flies to the bag, dives in, peeks out now and then, and pops back out once things are quiet.
 */
public final class AllayBackpackHide {

    /** Not in the bag. */
    public static final int NONE = 0;
    /** Flying to the bag behind the owner. */
    public static final int FLY_TO = 1;
    /** Slipping into the bag. */
    public static final int DIVE = 2;
    /** Inside the bag. */
    public static final int IN = 3;
    /** Peeking out of the bag. */
    public static final int PEEK = 4;
    /** Popping back out. */
    public static final int POP = 5;
    /**
     * SCARED is added on top of IN or PEEK in the shown phase, giving 11 or 12. These never
     * collide with 0 to 5.
     */
    public static final int SCARED = 8;
    public static final int DIVE_TICKS = 30;
    public static final int POP_TICKS = 22;
    private static final int FLY_TICKS = 40;
    private static final double THERE = 0.7;
    // A hostile this close to the owner scares the companion.
    private static final double MONSTER_NEAR = 6.0;
    // Quiet ticks before it comes back out.
    private static final int SAFE_TICKS = 100;
    // Ticks after popping out before fear can send it back in.
    private static final int COOLDOWN_TICKS = 100;
    // After coming out to help, it stays out this long.
    private static final int HELP_TICKS = 200;
    // A blast this close to a player scares that player's companion.
    private static final double BLAST_NEAR = 16.0;
    private static final int BLAST_SCARE_TICKS = 200;
    // A working miner only goes into the bag after standing idle with its owner this long.
    private static final int MINER_IN_TICKS = 100;
    // Where the bag sits against the owner, and how far the allay's middle sits below that spot.
    private static final double BAG_UP = 1.025390625;
    private static final double BAG_BACK = 0.31640625;
    private static final double ALLAY_MIDDLE = 0.39375;

    private static final double POP_END_UP = 30.4;
    private static final double POP_END_BACK = 6.0;

    /**
     * This map is static and keyed by player UUID, so it spans all levels. Stale entries are
     * dropped in hiddenIn and leave.
     */
    private static final Map<UUID, AbstractModAllay> HIDDEN = new HashMap<>();

    private final AbstractModAllay allay;
    private int phase = NONE;
    private int ticks;
    /** Ticks since the last scare. */
    private int safe;
    private int cooldown;
    private int scaredUntil;
    private int nextPeek;
    private int helping;
    /** Ticks a working miner has stood idle with its owner. */
    private int minerIdle;
    @Nullable
    private UUID player;

    AllayBackpackHide(AbstractModAllay allay) {
        this.allay = allay;
    }

    /** The companion hiding in this player's bag, or null. */
    @Nullable
    public static AbstractModAllay hiddenIn(Player player) {
        AbstractModAllay hidden = HIDDEN.get(player.getUUID());
        // A removed allay, or one no longer in any bag phase, has its entry pruned here.
        if (hidden != null && (hidden.isRemoved() || hidden.backpackPhase() == NONE)) {
            HIDDEN.remove(player.getUUID());
            return null;
        }
        return hidden;
    }

    /** Scares the companions of the players near a blast. */
    public static void scareNear(ServerLevel level, Vec3 at) {
        for (ServerPlayer player : level.players()) {
            if (player.position().distanceToSqr(at) > BLAST_NEAR * BLAST_NEAR) continue;
            UUID id = AllayCompanions.get(player);
            if (id == null || !(level.getEntity(id) instanceof AbstractModAllay ally)) continue;
            // The scare is measured in this allay's own tickCount. Clearing the cooldown lets fear
            // send it in at once.
            ally.backpackHide.scaredUntil = ally.tickCount + BLAST_SCARE_TICKS;
            ally.backpackHide.cooldown = 0;
        }
    }

    /** A hurt owner makes the companion in the bag squeak and keeps it in. */
    public static void onPlayerHurt(ServerPlayer player) {
        AbstractModAllay allay = hiddenIn(player);
        // Below IN means FLY_TO or DIVE, so no squeak yet. Zeroing safe restarts the 100 quiet
        // ticks before it pops out.
        if (allay == null || allay.backpackHide.phase < IN) return;
        player.level().playSound(null, player.getX(), player.getY() + 1, player.getZ(), SoundEvents.ALLAY_HURT,
                SoundSource.NEUTRAL, 0.5f, 1.6f + allay.getRandom().nextFloat() * 0.2f);
        allay.backpackHide.safe = 0;
    }

    int phase() {
        return phase;
    }

    /** One tick on the allay. True while the bag has the allay. */
    boolean tick() {
        // These counters run down on every tick, whether the allay is in the bag or out.
        if (cooldown > 0) cooldown--;
        if (helping > 0) helping--;
        // The owner it is hiding with, looked up by UUID.
        Player owner = phase == NONE ? null : player == null ? null : allay.level().getPlayerByUUID(player);

        if (phase == NONE) {
            MinerJob paused = workingMiner();
            // This counts consecutive idle ticks on every tick, even on the ticks that skip the
            // hide check below.
            minerIdle = paused != null && paused.isIdleWithOwner() ? minerIdle + 1 : 0;
            // While out, hiding is only considered every 5th tick, and never during the help
            // window.
            if (helping > 0 || allay.tickCount % 5 != 0) return false;
            Player wearer = allay.getOwner();
            // A riding bag calls it in, a working miner only once it has idled long enough; otherwise fear does.
            boolean coming = wearer != null && rides(wearer) && (paused == null || minerIdle >= MINER_IN_TICKS);
            if (wearer != null && mayHide(wearer)
                    && (coming || cooldown <= 0 && isScared(wearer))) {
                player = wearer.getUUID();
                safe = 0;
                set(FLY_TO, wearer);
                return true;
            }
            return false;
        }

        // If any mayHide condition fails mid-phase, the allay leaves through the call below.
        if (owner != null && mayHide(owner)) {
            ticks++;
            // A working miner riding in the bag may hop out to get back to work.
            if ((phase == IN || phase == PEEK) && rides(owner)) {
                MinerJob paused = workingMiner();
                if (paused != null && paused.tickFromBag(owner)) {
                    hopOut(owner);
                    return false;
                }
            }
            boolean scared = isScared(owner);
            // safe counts consecutive unscared ticks, and any scared tick zeroes it.
            safe = scared ? 0 : safe + 1;

            switch (phase) {
                case FLY_TO -> {
                    Vec3 spot = bagSpot(owner).add(0, 0.6, 0);
                    allay.noPhysics = true;
                    allay.getNavigation().stop();
                    allay.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 1.6);
                    boolean there = allay.position().distanceTo(spot) < THERE;
                    // After 40 ticks it dives even if it never reached the spot.
                    if (there || ticks > FLY_TICKS) set(DIVE, owner);
                }
                case DIVE -> {
                    hold(owner);
                    if (ticks >= DIVE_TICKS) {
                        set(IN, owner);
                        // hiddenIn only reports the allay once it has reached IN. FLY_TO and DIVE
                        // are not listed.
                        HIDDEN.put(owner.getUUID(), allay);
                        // nextInt(80) gives 0 to 79, so the first peek comes 40 to 119 ticks after
                        // getting in.
                        nextPeek = 40 + allay.getRandom().nextInt(80);
                    }
                }
                case IN -> {
                    hold(owner);
                    // A riding bag keeps it inside however long things stay quiet.
                    if (safe >= SAFE_TICKS && !rides(owner)) {
                        set(POP, owner);
                    } else if (ticks >= nextPeek) {
                        set(PEEK, owner);
                        nextPeek = 30 + allay.getRandom().nextInt(40);
                    }
                }
                case PEEK -> {
                    hold(owner);
                    if (safe >= SAFE_TICKS && !rides(owner)) {
                        set(POP, owner);
                    } else if (ticks >= nextPeek) {
                        set(IN, owner);
                        nextPeek = 60 + allay.getRandom().nextInt(100);
                    }
                }
                case POP -> {
                    hold(owner);
                    if (ticks >= POP_TICKS) {
                        leave(owner);
                        cooldown = COOLDOWN_TICKS;
                        // Returning false reports the bag released. The cooldown blocks fear, but
                        // not a riding bag, from sending it straight back.
                        return false;
                    }
                }
                default -> leave(owner);
            }
            int shown = phase + (scared && (phase == IN || phase == PEEK) ? SCARED : 0);
            // The synced phase is only sent when it changes.
            if (allay.backpackPhase() != shown) allay.setBackpack(shown, owner.getId());
            return true;
        }
        leave(owner);
        return false;
    }

    /** Leaves the bag, putting the allay just behind its owner if it was already in. */
    void leave(@Nullable Player owner) {
        // The entry is only removed if it still points to this allay.
        if (player != null && HIDDEN.get(player) == allay) HIDDEN.remove(player);
        // It is only moved if it had started diving. During FLY_TO it stays where it is.
        if (owner != null && phase >= DIVE) {
            Vec3 back = Vec3.directionFromRotation(0, owner.yBodyRot).scale(-0.3515625);
            Vec3 out = owner.position().add(back.x, 1.3875, back.z);
            allay.snapTo(out.x, out.y, out.z, allay.getYRot(), allay.getXRot());
        }
        phase = NONE;
        player = null;
        allay.noPhysics = false;
        // -1 is sent as the owner id when there is no bag.
        allay.setBackpack(NONE, -1);
    }

    /**
     * Called when the allay is needed: it stays out of the bag for a while, and hops out if it was in it.
     * Returns whether it was in the bag.
     */
    boolean comeOutToHelp() {
        // The help window is set even when the allay is out. It blocks hiding for 200 ticks, and
        // rides() is false meanwhile.
        helping = HELP_TICKS;
        if (phase == NONE) return false;
        Player owner = player == null ? null : allay.level().getPlayerByUUID(player);
        leave(owner);
        if (allay.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3, allay.getZ(), 6, 0.15, 0.15, 0.15, 0.01);
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 0.6f, 1.4f);
        }
        return true;
    }

    private boolean rides(Player owner) {
        return AllayBackpacks.rides(AllayBackpacks.worn(owner)) && helping == 0;
    }

    /** The allay's miner job while it is working with its owner, else null. */
    @Nullable
    private MinerJob workingMiner() {
        return allay.currentJob() instanceof MinerJob miner && !allay.isJobPaused() && miner.worksWithOwner() ? miner : null;
    }

    /** Hops out of the bag with a puff and a sound. */
    private void hopOut(Player owner) {
        leave(owner);
        minerIdle = 0;
        if (allay.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.POOF, allay.getX(), allay.getY() + 0.3, allay.getZ(), 4, 0.12, 0.12, 0.12, 0.01);
            level.playSound(null, allay.getX(), allay.getY(), allay.getZ(), SoundEvents.ALLAY_ITEM_TAKEN, SoundSource.NEUTRAL, 0.6f, 1.4f);
        }
    }

    private void set(int newPhase, Player owner) {
        phase = newPhase;
        ticks = 0;
        allay.setBackpack(newPhase, owner.getId());
    }

    private void hold(Player owner) {
        // Inside the bag: pinned to it, still, facing the way the owner faces.
        Vec3 spot = bagSpot(owner);
        allay.noPhysics = true;
        allay.getNavigation().stop();
        allay.setDeltaMovement(Vec3.ZERO);
        allay.snapTo(spot.x, spot.y - ALLAY_MIDDLE, spot.z, owner.yBodyRot + 180f, 0f);
        allay.setYHeadRot(owner.yBodyRot + 180f);
        allay.yBodyRot = owner.yBodyRot + 180f;
    }

    /** Where the backpack sits on this player right now. */
    public static Vec3 bagSpot(Entity player) {
        float yaw = player instanceof Player p ? p.yBodyRot : player.getYRot();
        // At body yaw 0 the owner faces +Z, so the spot is 0.316 toward −Z and 1.025 above the
        // feet.
        Vec3 back = Vec3.directionFromRotation(0, yaw).scale(-BAG_BACK);
        return player.position().add(back.x, BAG_UP, back.z);
    }

    private boolean mayHide(Player owner) {
        return owner.isAlive() && !owner.isSpectator() && !owner.isSleeping()
                && allay.isTame() && allay.isOwnedBy(owner) && AllayCompanions.isCompanion(owner, allay)
                && !allay.isOrderedToStay() && !allay.isPerched() && !allay.isPassenger()
                && !allay.isLeashed() && !allay.isDeadOrDying()
                && !(allay instanceof SpiritAllay spirit && (spirit.isPossessing() || spirit.isGhosting()))
                && owner.level() == allay.level() && owner.distanceToSqr(allay) < 576.0
                && !AllayBackpacks.worn(owner).isEmpty();
    }

    private boolean isScared(Player owner) {
        // Blast scares and thunder skip the 10-tick throttle below.
        if (allay.tickCount < scaredUntil) return true;
        if (allay.level().isThundering()) return true;
        // While in the bag, hostiles are only looked for every 10 ticks; in between it stays as scared as it was.
        if (phase != NONE && allay.tickCount % 10 != 0) return safe == 0 && phase != POP;
        return AbstractModAllay.nearestHostile(allay.level(), owner.position(), MONSTER_NEAR, null) != null;
    }

    /** For tests: scare this allay for the given ticks. */
    public void scareForTests(int ticks) {
        scaredUntil = allay.tickCount + ticks;
        cooldown = 0;
    }
}
