package com.renronix.allayfolks.entity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * An Allay that hears a playing jukebox flies over to it and dances above it.
 * Sometimes two of them at the same jukebox pair up and dance close together,
 * circling a shared point near the jukebox.
 *
 * Hearing comes from the vanilla jukebox game events; movement uses the Allay's
 * walk target brain memory. {@link #tick()} returning {@code true} means the party
 * owns this Allay's movement right now.
 */
public final class AllayJukeboxParty {

    // =============================================================================
    // ==== Tuning Knobs ===========================================================
     // Hearing & arriving
    /** How far an Allay can hear a jukebox. */
    static final double HEAR_RANGE = 32;
    /** How often (ticks) each Allay scans for a playing jukebox. */
    private static final int SCAN_INTERVAL_TICKS = 10;
    /** A jukebox must have been heard this recently for Allays to keep the party going. */
    private static final long HEARD_FOR_TICKS = 30;
    /** Long flights get broken into stages of this many blocks so paths stay cheap. */
    private static final double LEG_LENGTH = 12.0;
    /** Close enough to the jukebox to switch from flying to dancing. */
    private static final double ARRIVED_DISTANCE = 6.0;
    /** No way to the jukebox within this many ticks? Give up. */
    private static final int GIVE_UP_TICKS = 600;
    /** A concert that just stranded us won't be retried for this long. */
    private static final int GIVE_UP_COOLDOWN_TICKS = 1200;

    // Flying
    private static final float FLY_SPEED = 1.3f;
    private static final float DANCE_SPEED = 1.0f;
    /** Dance-target steering nudges happen every few ticks, not every tick. */
    private static final int STEER_INTERVAL_TICKS = 3;

    // Dancing
    /** Solo dancers drift on a slowly-turning circle in this radius band around the jukebox. */
    private static final double MIN_RADIUS = 1.3, MAX_RADIUS = 2.8;

    // Pairing up
    /** How far out (horizontally) a shared centre point floats from the jukebox. */
    private static final double PAIR_CENTRE_RADIUS = 1.5;
    /** Two partners circle that centre on opposite sides, this far from it (~1.2 blocks apart). */
    private static final double PAIR_HALF_GAP = 0.6;
    /** Search radius for a dancing partner. */
    private static final double PAIR_RANGE = 5.0;
    /** A dancer looks for a partner about once a second, with odds of 1 in this number. */
    private static final int PAIR_ODDS = 3;
    /** Slow-dance length band (base + random extra). */
    private static final int PAIR_MIN_TICKS = 160, PAIR_EXTRA_TICKS = 260;
    /** After a dance, wait this long before the next shot. */
    private static final int PAIR_COOLDOWN_MIN_TICKS = 100, PAIR_COOLDOWN_EXTRA_TICKS = 300;

    private final AbstractModAllay allay;

    /** The jukebox we are partying over. Non-null = we are partying. */
    @Nullable
    private BlockPos jukebox;

    /** Ticks spent flying toward the jukebox (give-up detection). */
    private int travelTicks;

    /** A jukebox we just stranded ourselves at. Don't take that concert again just yet. */
    @Nullable
    private BlockPos gaveUpOn;
    private int gaveUpTicks;

    /** Where we were when the party started, for a trip back afterwards. */
    @Nullable
    private Vec3 origin;

    // Pairing state: who I'm slow-dancing with (both sides hold the other's UUID).
    @Nullable
    private UUID partnerId;
    /** Ticks left in this slow dance. */
    private int pairTicks;
    /** Ticks until I may look for another partner. */
    private int pairCooldown;

    // Solo dance choreography, seeded from this Allay's UUID.

    private final double baseAngle, radius, height, turn, phase;

    AllayJukeboxParty(AbstractModAllay allay) {
        this.allay = allay;
        // Same UUID, same seed, so each Allay keeps the same dance across reloads. Multiplication
        // binds before XOR, so this is least ^ (most * 31).
        long bits = allay.getUUID().getLeastSignificantBits() ^ allay.getUUID().getMostSignificantBits() * 31L;
        java.util.Random own = new java.util.Random(bits);
        this.baseAngle = own.nextDouble() * Math.PI * 2;
        // Radius lands in [1.3, 2.8), and height adds 0.9 to 2.1 above the jukebox top.
        this.radius = MIN_RADIUS + own.nextDouble() * (MAX_RADIUS - MIN_RADIUS);
        this.height = 0.9 + own.nextDouble() * 1.2;
        // Turn is 0.012 to 0.026 radians per tick, in a random direction, so one lap takes roughly
        // 240 to 520 ticks.
        this.turn = (own.nextBoolean() ? 1 : -1) * (0.012 + own.nextDouble() * 0.014);
        this.phase = own.nextDouble() * Math.PI * 2;
    }

    public boolean isPartying() {
        return jukebox != null;
    }

    // True while slow-dancing with a partner.
    boolean isDancingWithPartner() {
        return partnerId != null;
    }

    // =============================================================================
    // ==== Hearing: the jukebox game-event watcher ================================

    /**
     * Playing jukebox positions and the game time they were last heard, keyed by dimension.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> PLAYING = new HashMap<>();

    /** Nearest recently-heard playing jukebox within range, in the Allay's dimension. */
    @Nullable
    static BlockPos playingNear(AbstractModAllay allay, double range) {
        Map<BlockPos, Long> here = PLAYING.get(allay.level().dimension());
        if (here == null) return null;
        long now = allay.level().getGameTime();
        BlockPos best = null;
        // Distances are squared throughout, so a range of 32 starts the bar at 1024. A jukebox
        // exactly at range still counts because of the <=.
        double bestDistance = range * range;
        Iterator<Map.Entry<BlockPos, Long>> it = here.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Long> e = it.next();
            // Removal must go through the iterator, because removing from the map mid-loop would
            // throw. An entry lives only 30 ticks past its last play event, so it stays only while
            // those events keep arriving. A game clock that went backwards also drops the entry.
            if (now - e.getValue() > HEARD_FOR_TICKS || now < e.getValue()) {   // stale (and guard against time travel)
                it.remove();
                continue;
            }
            // In unloaded chunks the memory is trusted as is, so checking never loads them.
            if (!allay.level().isLoaded(e.getKey())
                    || allay.level().getBlockState(e.getKey()).is(Blocks.JUKEBOX)) {
                double distance = e.getKey().distToCenterSqr(allay.position());
                if (distance <= bestDistance) {
                    bestDistance = distance;
                    best = e.getKey();
                }
            } else {
                // The chunk is loaded and the block is no longer a jukebox, so forget it.
                it.remove();
            }
        }
        return best;
    }

    public static final class Events {

        @net.neoforged.bus.api.SubscribeEvent
        public void onGameEvent(net.neoforged.neoforge.event.VanillaGameEvent event) {
            if (event.getLevel().isClientSide()) return;
            // Event positions are doubles, and containing floors them, so play and stop events for
            // one jukebox map to the same key.
            BlockPos pos = BlockPos.containing(event.getEventPosition());
            if (event.getVanillaEvent().is(net.minecraft.world.level.gameevent.GameEvent.JUKEBOX_PLAY.key())) {
                // A repeat play event only refreshes the time for that position.
                PLAYING.computeIfAbsent(event.getLevel().dimension(), key -> new HashMap<>())
                        .put(pos, event.getLevel().getGameTime());
            } else if (event.getVanillaEvent().is(net.minecraft.world.level.gameevent.GameEvent.JUKEBOX_STOP_PLAY.key())) {
                Map<BlockPos, Long> here = PLAYING.get(event.getLevel().dimension());
                if (here != null) here.remove(pos);
            }
        }

        // Drop remembered concerts when the server stops.
        @net.neoforged.bus.api.SubscribeEvent
        public void onServerStopping(ServerStoppingEvent event) {

            // The map is static, so without this a later world in the same process would inherit
            // old positions.
            PLAYING.clear();
        }
    }

    // =============================================================================
    // ==== The party lifecycle ====================================================

    /** Is it ok for this Allay to join up the party right now? */
    private boolean canParty() {
        AbstractModAllay a = allay;
        return !a.isSleeping() &&
                !a.isInSleepwear() && !a.isPerched() && !a.isPassenger() && !a.isLeashed() && !a.isGuiding() &&
                !a.isHeadingHome() && !a.isGoingHomeForNight() && !a.isFrightened() && !a.hasDeathMemory() &&
                !a.isCarryingForOwner() && !a.isDrinking() && !a.isPouring() && !a.isStationActive() && !a.isDeadOrDying() &&
                a.getEatingItem().isEmpty();
    }

    /**
     * @return true if the party owns this Allay's movement this tick
     */
    boolean tick() {
        AbstractModAllay a = allay;
        // The give-up block is lifted on exactly the tick the countdown reaches zero.
        if (gaveUpTicks > 0 && --gaveUpTicks == 0) {
            gaveUpOn = null;
        }
        if (pairCooldown > 0) {
            pairCooldown--;
        }
        //  Every half second, check if there is a playing jukebox close by.
        if (a.tickCount % SCAN_INTERVAL_TICKS == 0) {
            // Being unable to party counts as hearing nothing, which stops a running party below.
            BlockPos heard = canParty() ? playingNear(a, HEAR_RANGE) : null;
            // The jukebox we gave up on counts as silent until its cooldown runs out.
            if (heard != null && heard.equals(gaveUpOn)) {
                heard = null;
            }
            // Hearing the same jukebox again falls through both branches and changes nothing.
            if (heard == null && jukebox != null) {
                // Concert over, or I can't party now.
                stop();
            } else if (heard != null && !heard.equals(jukebox)) {
                // A concert I'm not at yet! Go dance.
                if (jukebox == null) {
                    // Origin and the give-up clock reset only when starting from idle. Switching
                    // to another concert keeps the first origin and the running clock.
                    origin = a.position();
                    travelTicks = 0;
                }
                jukebox = heard;
            }
        }
        if (jukebox == null) {
            // Not partying.
            return false;
        }
        //  Check again between scans: something may have stopped the dancing.
        if (!canParty()) {
            // Stopping also clears the walk target, so the Allay doesn't keep flying to a jukebox
            // it has left.
            stop();
            return false;
        }
        // Where the Allay needs to be.
        Vec3 centre = new Vec3(jukebox.getX() + 0.5, jukebox.getY() + 1.0, jukebox.getZ() + 0.5);
        // Go fly to jukebox!
        double distance = a.position().distanceTo(centre);
        if (distance > ARRIVED_DISTANCE) {
            // No slow dancing while still on the way.
            unpair();
            // Sometimes jukeboxes are out of reach: give up after a while.
            if (++travelTicks > GIVE_UP_TICKS) {
                gaveUpOn = jukebox;
                gaveUpTicks = GIVE_UP_COOLDOWN_TICKS;
                stop();
                return false;
            }
            // Nudge toward the jukebox every few ticks, one leg at a time.
            if (a.tickCount % STEER_INTERVAL_TICKS == 0) {
                // The target is capped at 12 blocks along the straight line. At 30 blocks away,
                // the vector is scaled by 12/30 and lands 12 blocks out.
                Vec3 leg = distance > LEG_LENGTH
                        ? a.position().add(centre.subtract(a.position()).scale(LEG_LENGTH / distance))
                        : centre;
                flyTo(leg, FLY_SPEED);
            }
            // This returns true even on ticks without a steer, so nothing else takes the walk
            // target mid-flight.
            return true;
        }
        // We've arrived! Now it's time to dance.
        travelTicks = 0;
        if (!a.isDancing()) {
            a.setJukeboxPlaying(jukebox, true);
        }
        a.clearHome();
        dance(centre);
        return true;
    }

    // =============================================================================
    // ==== Dancing ================================================================

    private void dance(Vec3 centre) {
        AbstractModAllay a = allay;
        long time = a.level().getGameTime();
        AllayJukeboxParty partner = partner();

        if (partner == null) {
            // No valid partner: end any pairing that's left over.
            unpair();
            // About once a second, try to find another dancing Allay at the same jukebox.
            if (pairCooldown == 0 && a.tickCount % 20 == 0 && a.getRandom().nextInt(PAIR_ODDS) == 0) {
                tryPairUp();
            }
        } else if (--pairTicks <= 0 && isLeader(partner)) {
            // Our song is over; the leader ends the slow dance.
            unpair();
            partner = null;
        }
        Vec3 spot;
        if (partner != null) {
            // Close dance. Both partners circle the same shared point near the jukebox (seeded from the pair so both agree),
            // on opposite sides of it.
            long seed = pairSeed(partner);
            // Both sides use the same seed, so they get the same start angle and drift direction
            // and agree on the shared centre every tick.
            java.util.Random shared = new java.util.Random(seed);
            double drift = shared.nextDouble() * Math.PI * 2 + time * 0.008 * (shared.nextBoolean() ? 1 : -1);
            // The shared centre circles at 1.5 blocks from the jukebox, bobbing 1.1 ± 0.15 above
            // its top.
            Vec3 pairCentre = centre.add(Math.cos(drift) * PAIR_CENTRE_RADIUS, 1.1 + Math.sin(time * 0.05) * 0.15, Math.sin(drift) * PAIR_CENTRE_RADIUS);
            // Half a turn apart puts the two partners 2 × 0.6 = 1.2 blocks across from each other.
            double spin = time * 0.07 + (isLeader(partner) ? 0 : Math.PI);
            spot = pairCentre.add(Math.cos(spin) * PAIR_HALF_GAP, Math.sin(time * 0.15 + phase) * 0.1, Math.sin(spin) * PAIR_HALF_GAP);
            if (a.tickCount % 5 == 0) {
                // The look target is refreshed every 5 ticks with a 20-tick expiry, so the gaze
                // never lapses while paired.
                a.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET, new EntityTracker(partner.allay, true), 20);
            }
        } else {
            // Solo: drift on a slowly turning circle.
            double angle = baseAngle + time * turn;
            // The radius breathes by ±0.35, so the circle ranges from about 0.95 to 3.15 blocks.
            double reach = radius + Math.sin(time * 0.02 + phase) * 0.35;
            spot = centre.add(Math.cos(angle) * reach, height + Math.sin(time * 0.11 + phase) * 0.2, Math.sin(angle) * reach);
            // ...and glance over at the jukebox every second.
            if (a.tickCount % 20 == 0) {
                a.getBrain().setMemoryWithExpiry(MemoryModuleType.LOOK_TARGET, new net.minecraft.world.entity.ai.behavior.BlockPosTracker(jukebox.above()), 30);
            }
        }
        // Nudge over now and then.
        if (a.tickCount % STEER_INTERVAL_TICKS == 0) {
            // Only the block containing the spot is checked. A blocked spot falls back to 0.9
            // above the jukebox top, which is used without a check.
            if (!isFree(spot)) {
                spot = centre.add(0, 0.9, 0);
            }

            flyTo(spot, DANCE_SPEED);
        }
        // A soft note or two.
        if (a.tickCount % 25 == 0 && a.getRandom().nextInt(3) == 0 && a.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.NOTE, a.getX(), a.getY() + 0.9, a.getZ(),
                    0, a.getRandom().nextInt(4) / 24.0, 0, 0, 1);
        }
    }

    private boolean isFree(Vec3 spot) {
        BlockPos at = BlockPos.containing(spot);
        Level level = allay.level();
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty();
    }

    private void flyTo(Vec3 spot, float speed) {
        // With a close-enough distance of 0, the walk target keeps pulling until the exact spot is
        // reached.
        allay.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new net.minecraft.world.entity.ai.memory.WalkTarget(spot, speed, 0));
    }

    // =============================================================================
    // ==== Slow dancing ===========================================================

    // The Allay I'm currently slow-dancing with, verified to hold the mutual link.
    // Null if the partner is gone, has moved on to another jukebox or another partner.
    @Nullable
    private AllayJukeboxParty partner() {
        if (partnerId == null || !(allay.level() instanceof ServerLevel level)) {
            return null;
        }
        // Both sides must still point at each other and at the same jukebox. A one-sided or stale
        // link counts as no partner.
        if (!(level.getEntity(partnerId) instanceof AbstractModAllay other) || !other.isAlive()
                || other.jukeboxParty.jukebox == null
                || !other.jukeboxParty.jukebox.equals(jukebox)
                || !allay.getUUID().equals(other.jukeboxParty.partnerId)) {
            return null;
        }
        return other.jukeboxParty;
    }

    // Exactly one side of a pair is the leader (the smaller UUID):
    // the leader ends the dance and takes the other side of the shared circle.
    private boolean isLeader(AllayJukeboxParty partner) {
        return allay.getUUID().compareTo(partner.allay.getUUID()) < 0;
    }

    // Both partners derive the same shared circle from this, without any extra synced state.
    private long pairSeed(AllayJukeboxParty partner) {
        // XOR is symmetric, so either side computes the same seed.
        return allay.getUUID().getLeastSignificantBits()
                ^ partner.allay.getUUID().getLeastSignificantBits();
    }

    // Look around for someone available to dance with at the same jukebox; the closest wins, give or take a little chance.
    private void tryPairUp() {
        AbstractModAllay a = allay;
        AllayJukeboxParty best = null;
        double bestDistance = PAIR_RANGE * PAIR_RANGE;
        for (AbstractModAllay other : a.level().getEntitiesOfClass(AbstractModAllay.class,
                a.getBoundingBox().inflate(PAIR_RANGE), o -> o != a && o.isAlive() && o.isDancing())) {
            AllayJukeboxParty party = other.jukeboxParty;
            // The isDancing filter doesn't say which jukebox, so candidates must also be at ours,
            // unpaired and off cooldown.
            if (jukebox == null || !jukebox.equals(party.jukebox)
                    || party.partnerId != null || party.pairCooldown != 0) {
                continue;
            }
            // The jitter adds up to 2 to a squared distance, so it only matters when candidates
            // are nearly equally close.
            double distance = a.distanceToSqr(other) + a.getRandom().nextDouble() * 2.0; // Random jitter so the nearest doesn't always win.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = party;
            }
        }
        if (best != null) {
            // Both sides get the same length, 160 to 419 ticks.
            int ticks = PAIR_MIN_TICKS + a.getRandom().nextInt(PAIR_EXTRA_TICKS);
            // The link is written on both sides at once, without the other Allay's consent. Its
            // partnerId was checked to be null above.
            partnerId = best.allay.getUUID();
            best.partnerId = a.getUUID();
            pairTicks = ticks;
            best.pairTicks = ticks;
        }
    }

    // End the slow dance (if one is happening), starting a cool-down for both.
    private void unpair() {
        if (partnerId == null) {
            return;
        }
        // The partner is cleared only if it still points back at us, so an Allay that has moved on
        // to another pair keeps that pair.
        if (allay.level() instanceof ServerLevel level
                && level.getEntity(partnerId) instanceof AbstractModAllay other
                && allay.getUUID().equals(other.jukeboxParty.partnerId)) {
            other.jukeboxParty.partnerId = null;
            other.jukeboxParty.pairCooldown = PAIR_COOLDOWN_MIN_TICKS + other.getRandom().nextInt(PAIR_COOLDOWN_EXTRA_TICKS);
        }
        partnerId = null;
        // The cooldown lands in 100 to 399 ticks.
        pairCooldown = PAIR_COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(PAIR_COOLDOWN_EXTRA_TICKS);
    }

    // =============================================================================
    // ==== Ending the party =======================================================

    private void stop() {
        AbstractModAllay a = allay;
        unpair();
        // The dancing flag is cleared only for the jukebox we were at, and only if it was set.
        if (jukebox != null && a.isDancing()) {
            a.setJukeboxPlaying(jukebox, false);
        }
        jukebox = null;
        travelTicks = 0;
        // Erasing both targets and stopping navigation ends the flight at once instead of
        // finishing the last leg.
        a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        a.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        a.getNavigation().stop();
        // If we flew more than 8 blocks for this, head back (target kept for 20 seconds).
        if (origin != null && a.position().distanceToSqr(origin) > 64) {
            a.getBrain().setMemoryWithExpiry(MemoryModuleType.WALK_TARGET,
                    new net.minecraft.world.entity.ai.memory.WalkTarget(origin, DANCE_SPEED, 2), 400);
        }
        // Cleared so the next party records a fresh start point.
        origin = null;
    }
}
