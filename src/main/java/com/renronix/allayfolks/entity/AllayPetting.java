package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.entity.job.JobPace;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Petting: a small tick-driven state machine owned by the allay. When the allay is free and a
 * player can see it, it may pick a nearby pettable animal, approach a spot beside it, then play
 * the story's line-up clip followed by one finisher while the animal is pinned in place via
 * {@link #HELD}.
 *
 * <p>Every scene is sent to clients as a {@link PetScenes} packet.
 */
public final class AllayPetting {

    /** How far an animal can be and still draw an allay to pet it. */
    private static final double NOTICE_RANGE = 10.0;
    /** Scan cadence and odds. */
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final int SCAN_ODDS = 60;
    /** A fresh allay waits 30 s–2 min; after a song it waits 3–6 min. */
    private static final int FIRST_COOLDOWN_MIN_TICKS = 600;
    private static final int FIRST_COOLDOWN_EXTRA_TICKS = 1800;
    private static final int COOLDOWN_MIN_TICKS = 3600;
    private static final int COOLDOWN_EXTRA_TICKS = 3600;
    /** Give up walking toward an animal after ~10s. */
    private static final int APPROACH_GIVE_UP_TICKS = 200;
    /** Within this of the spot counts as arrived. */
    private static final double START_DISTANCE = 0.6;
    /** Inside this the allay stops walking and glides in. */
    private static final double NEAR_IN = 6.0;
    private static final double GLIDE_SPEED = 0.2;
    private static final double PET_LEASH = 14.0;

    /** A player must be within this range for the allay to count as watched. */
    private static final double WATCH_RANGE = 32.0;
    /** A homebody only pets animals actually close to their doorstep. */
    private static final double HOME_PET_RANGE = 12.0;
    /** Odds of the rare finisher, when the story has one. */
    private static final int RARE_ODDS = 8;

    /**
     * Phases run NONE, APPROACHING, LINEUP, FINISH, then back to NONE. story and animalId are set
     * whenever phase is not NONE.
     */
    private enum Phase { NONE, APPROACHING, LINEUP, FINISH }

    private final AbstractModAllay allay;

    private Phase phase = Phase.NONE;
    @Nullable
    private UUID animalId;
    private PetStories.@Nullable Story story;
    private PetStories.@Nullable Anim playing;
    private int phaseTicks;
    private int cooldown;

    /** Where the animal stood when the song began, and its facing; {@link #HELD} pins it there. */
    private Vec3 animalAt = Vec3.ZERO;
    private float animalYaw;
    /** Where the allay stands while singing, and its facing there — captured when the approach ends and fixed for the song. */
    private Vec3 spot = Vec3.ZERO;
    private float yaw;


    /** Overrides for tests: force the finisher rather than rolling for it. */
    int finishForTests = -1;
    /** Why an engagement stopped, for tests. */
    String stoppedForTests = "";

    /** Tests turn this on to skip the cooldown and the scan odds. */
    boolean eagerForTests;

    AllayPetting(AbstractModAllay allay) {
        this.allay = allay;
        // This gives 600 to 2399 ticks, which is 30 s to just under 2 min before the first scan.
        this.cooldown = FIRST_COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(FIRST_COOLDOWN_EXTRA_TICKS);
    }

    boolean isActive() {
        return phase != Phase.NONE;
    }

    boolean isPetting() {
        return phase == Phase.LINEUP || phase == Phase.FINISH;
    }

    /**
     * Start a scene aimed at this animal, beginning with an approach. False if no story applies or the animal isn't pettable.
     */
    boolean begin(Animal animal) {
        PetStories.Kind kind = PetStories.kindOf(animal);
        PetStories.Story story = kind == null ? null : PetStories.story(kind);
        if (story == null || !pettable(animal)) return false;
        // stop() releases any earlier animal from HELD and resets the cooldown. The cooldown is
        // reset again when this scene ends.
        stop();
        this.story = story;
        this.animalId = animal.getUUID();
        this.phase = Phase.APPROACHING;
        // phaseTicks counts down as the approach deadline. play() resets it to 0 and then counts
        // up through the clip.
        this.phaseTicks = APPROACH_GIVE_UP_TICKS;
        return true;
    }

    /**
     * Dormant gate + state machine. Returns true while the allay is being driven by a petting clip.
     */
    boolean tick() {
        AbstractModAllay a = allay;
        if (phase == Phase.NONE) {
            // Dormant gate: cooldown, scan cadence and odds, then the allay must be free and watched.
            if (cooldown > 0 && !eagerForTests) {
                cooldown--;
                return false;
            }
            // A scan happens every 20 ticks and passes 1 time in 60, so once the cooldown ends a
            // pick is tried after about 1200 ticks (60 s) on average.
            if (a.tickCount % SCAN_INTERVAL_TICKS != 0 || (!eagerForTests && a.getRandom().nextInt(SCAN_ODDS) != 0)) return false;
            if (!canFancyIt()) return false;
            Animal nearby = pick();
            // begin may refuse the animal. Either way this tick reports false, and any approach
            // starts on the next tick.
            if (nearby != null) begin(nearby);
            return false;
        }

        // Engaged: the animal is gone or someone is no longer willing, so stop.
        Animal animal = animal();
        if (animal == null || !stillWilling(animal)) {
            // The animal is looked up by UUID, so an unloaded or despawned animal also counts as
            // gone.
            if (animal == null) stoppedForTests = "animal gone";
            stop();
            return false;
        }

        if (phase == Phase.APPROACHING) {
            tickApproaching(animal);
            return false;
        }

        // Singing: drive the allay ourselves from here on.
        tickPetting(animal);
        // This is false on the tick the song ends, because finish() has already set phase to NONE.
        return phase != Phase.NONE;
    }

    /** Hard gates on ever running the candidate scan: free, empty-handed, nothing else going on, someone able to see us. */
    private boolean canFancyIt() {
        AbstractModAllay a = allay;
        return !a.hasJob()
                && a.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
                && !standingStill() && !a.isSitting() && !a.isJoyriding() && !a.gifting.isActive() && !a.isCurious()
                && AllayCuriosity.isFree(a)
                && watched(true);
    }

    /** A stayed allay with NO home is fixed in place — it won't walk toward a pet. */
    private boolean standingStill() {
        return allay.isOrderedToStay() && allay.getHomePos() == null;
    }

    /** Stayed with a HOME: pets are only picked near that home. */
    private boolean livesAtHome() {
        return allay.isOrderedToStay() && allay.getHomePos() != null;
    }

    private boolean watched(boolean requireLineOfSight) {
        AbstractModAllay a = allay;
        for (Player p : a.level().players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            // The comparison uses squared distances, so 32 blocks becomes 1024.
            if (p.distanceToSqr(a) > WATCH_RANGE * WATCH_RANGE) continue;
            if (requireLineOfSight && !p.hasLineOfSight(a)) continue;
            return true;
        }
        return false;
    }

    /**
     * Does the animal accept petting right now: alive, grown, free, standing on the ground, unhurt, visible, and not sitting, lying, guarding, sleeping or pouncing.
     */
    static boolean pettable(Animal animal) {
        if (!animal.isAlive() || animal.isBaby() || animal.isLeashed()) return false;
        if (animal.isVehicle() || animal.isPassenger()) return false;
        if (animal.hurtTime > 0 || animal.isInWater() || !animal.onGround() || animal.isInvisible()) return false;
        // A sitting pet stays sitting.
        if (animal instanceof TamableAnimal tame && tame.isInSittingPose()) return false;
        // A lying cat is left alone.
        if (animal instanceof Cat cat && cat.isLying()) return false;
        // A wolf on its guard isn't going to sit still for a song.
        if (animal instanceof Wolf w && (w.isAngry() || w.isInterested())) return false;
        if (animal instanceof Fox fox) {
            if (fox.isSleeping() || fox.isSitting() || fox.isCrouching() || fox.isFaceplanted() || fox.isPouncing()) return false;
        }
        // The killer rabbit is never petted.
        if (animal instanceof Rabbit r && r.getVariant() == Rabbit.Variant.EVIL) return false;
        return true;
    }

    /** Checked every engaged tick: both the allay and the animal must still fit. */
    private boolean stillWilling(Animal animal) {
        AbstractModAllay a = allay;
        if (!a.isAlive() || a.hurtTime > 0 || a.isFrightened() || a.isLeashed() || a.isPerched()
                || a.isGuiding() || a.isSleeping() || a.isDancing() || a.isHeadingHome() || a.isGoingHomeForNight()) {
            stoppedForTests = "allay busy";
            return false;
        }
        // Only an empty-handed allay pets.
        if (!a.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            stoppedForTests = "allay busy";
            return false;
        }
        // A station worker belongs at the station.
        if (a.isStationActive()) {
            stoppedForTests = "allay busy";
            return false;
        }
        if (standingStill()) {
            stoppedForTests = "allay busy";
            return false;
        }
        if (a.hasDeathMemory()) {
            stoppedForTests = "allay busy";
            return false;
        }
        if (a.isPassenger() || a.getBrain().hasMemoryValue(MemoryModuleType.LIKED_PLAYER)) {
            stoppedForTests = "allay busy";
            return false;
        }
        if (!animal.isAlive() || animal.isLeashed() || animal.hurtTime > 0 || animal.isVehicle() || animal.isPassenger()) {
            stoppedForTests = "animal busy";
            return false;
        }
        // The animal must still be in the allay's level.
        if (animal.level() != a.level()) {
            stoppedForTests = "animal busy";
            return false;
        }
        // Mid-approach the animal's own conditions are re-read.
        if (phase == Phase.APPROACHING && !pettable(animal)) {
            stoppedForTests = "not pettable now";
            return false;
        }
        // A tame allay away from home stays near its owner.
        if (a.isTame() && !livesAtHome()) {
            Player owner = a.getOwner();
            // The owner must be within 14 blocks (196 squared).
            if (owner == null || a.distanceToSqr(owner) > PET_LEASH * PET_LEASH) {
                stoppedForTests = "owner far";
                return false;
            }
        }
        // Some player must still be near enough to watch.
        if (!watched(false)) {
            stoppedForTests = "nobody watching";
            return false;
        }
        return true;
    }

    /**
     * Walk the brain's walk target in toward the pet until inside {@link #NEAR_IN}, then glide the last stretch. The scene begins on arrival.
     */
    private void tickApproaching(Animal animal) {
        AbstractModAllay a = allay;
        // Pre-decrement means the approach gets 200 ticks at most, about 10 s.
        if (--phaseTicks <= 0) {
            stoppedForTests = "gave up approaching";
            stop();
            return;
        }
        // The spot follows the animal every tick; the walk target is only refreshed every 5 ticks.
        float animalYaw = animal.yBodyRot;
        Vec3 spot = spotFor(story, animal.position(), animalYaw);
        if (a.position().distanceTo(spot) <= START_DISTANCE) {
            // The allay's box is moved to the spot to test it. A blocked spot ends the scene
            // instead of pushing the allay into blocks.
            if (!a.level().noCollision(a, a.getBoundingBox().move(spot.subtract(a.position())))) {
                stoppedForTests = "spot blocked";
                stop();
                return;
            }
            this.animalAt = animal.position();
            this.animalYaw = animalYaw;
            this.spot = spot;
            // This uses the same animalYaw - 90 frame as spotFor, so effect offsets line up with
            // the story's place offset.
            this.yaw = animalYaw - 90.0f;
            // Pin the animal where it stands for the song.
            HELD.put(animal, new Hold(a, animalAt, this.animalYaw));
            // Settle into the line-up.
            a.getNavigation().stop();
            a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            play(animal, story.lineup, Phase.LINEUP);
        } else if (a.position().distanceTo(spot) < NEAR_IN) {
            // Close in: glide straight toward the spot.
            a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            a.getNavigation().stop();
            a.getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, 1.0);
            Vec3 toPet = spot.subtract(a.position());
            // Capping at the remaining length keeps the glide from overshooting the spot. The
            // distance here is over 0.6, so normalize never sees zero.
            a.setDeltaMovement(toPet.normalize().scale(Math.min(GLIDE_SPEED, toPet.length())));
        } else if (a.tickCount % 5 == 0) {
            // Far away, the walk target is refreshed every 5 ticks even though the spot moves
            // every tick.
            a.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(spot, 1.0f, 0));
        }
    }

    /** Switch to a new clip and broadcast it via a PetScenes packet. */
    private void play(Animal animal, String anim, Phase toPhase) {
        this.playing = PetStories.anim(anim);
        if (playing == null) {
            stoppedForTests = "no anim";
            stop();
            return;
        }
        this.phase = toPhase;
        this.phaseTicks = 0;
        allay.triggerAnim("pet", anim);
        // The engaged path only runs when animal() found one, which requires a ServerLevel, so
        // this cast holds.
        PetScenes.send((ServerLevel) allay.level(), allay, animal, anim, animalYaw);
    }

    /**
     * One tick of a song: drive the allay and play this tick's effects and sounds from the authored anim.
     */
    private void tickPetting(Animal animal) {
        AbstractModAllay a = allay;
        // Hold the allay at the spot without physics, easing in, facing the song's yaw.
        a.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        a.getNavigation().stop();
        // Physics is off so that setPos at the spot isn't undone by collision. release() turns it
        // back on.
        a.noPhysics = true;
        Vec3 here = a.position();
        // Each tick closes 40% of the gap, for example 1.0 to 0.6 to 0.36. Under 0.01 it snaps
        // exactly onto the spot.
        Vec3 to = here.distanceTo(spot) < 0.01 ? spot : here.lerp(spot, 0.4);
        a.setPos(to.x, to.y, to.z);
        a.setDeltaMovement(Vec3.ZERO);
        a.setYRot(yaw);
        a.setYBodyRot(yaw);
        a.setYHeadRot(yaw);


        // t is this tick's index, and phaseTicks moves on for the next tick.
        int t = phaseTicks++;
        PetStories.Anim anim = playing;
        for (PetStories.Effect e : anim.effects) {
            // A beat fires once, on the tick its seconds convert to through JobPace.PETTING. For
            // example, 1.5 s is 30 ticks before that conversion.
            if (t == JobPace.PETTING.t(Math.round(e.time() * 20f))) effect((ServerLevel) a.level(), e);
        }
        for (PetStories.Sound s : anim.sounds) {
            if (t != JobPace.PETTING.t(Math.round(s.time() * 20f))) continue;
            SoundEvent ev = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(s.id()));
            // A sound id with no registered event plays nothing.
            if (ev != null) a.level().playSound(null, animal.getX(), animal.getY(), animal.getZ(),
                    ev, SoundSource.NEUTRAL, 0.8f, 0.95f + a.getRandom().nextFloat() * 0.1f);
        }

        // Wait until the clip's length has run out.
        if (t + 1 < JobPace.PETTING.t(anim.ticks())) return;

        if (phase == Phase.LINEUP) {
            play(animal, story.finishes.get(pickFinish()), Phase.FINISH);
            return;
        }
        // Song over: count the petting for this kind.
        PetStories.Kind kind = story.kind;
        // finish() differs from stop(): the final clip is left to play out on clients, and no
        // empty scene is sent.
        finish(animal);
        AllayUnlocks.count(a, AllayUnlocks.petted(kind.id()), 1);
        a.playSound(SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM, 0.7f, 1.2f);
    }

    /** The finisher to use: the rare one 1 in {@link #RARE_ODDS} times, otherwise a random common one. */
    private int pickFinish() {
        List<Boolean> rare = story.rare;
        // The test override is used only when it indexes an existing finisher.
        if (finishForTests >= 0 && finishForTests < rare.size()) return finishForTests;
        int rareAt = rare.indexOf(true);
        // Only the first rare finisher is ever picked as rare.
        boolean pickRare = rareAt >= 0 && allay.getRandom().nextInt(RARE_ODDS) == 0;
        if (pickRare) return rareAt;
        int common = rare.size() - (rareAt >= 0 ? 1 : 0);
        // nextInt needs a positive bound.
        int pick = allay.getRandom().nextInt(Math.max(1, common));
        // The pick skips over the rare slot. For example, with rare = [false, true, false], rareAt
        // is 1 and common is 2, and a pick of 1 becomes 2.
        return (rareAt >= 0 && pick >= rareAt) ? pick + 1 : pick;
    }

    /** A particle burst for an authored effect beat, placed relative to the spot. */
    private void effect(ServerLevel level, PetStories.Effect e) {
        Vec3 at = toWorld(spot, yaw, e.at());
        ParticleOptions type = switch (e.kind()) {
            case "heart" -> ParticleTypes.HEART;
            case "note" -> ParticleTypes.NOTE;
            case "puff" -> ParticleTypes.POOF;
            case "star" -> ParticleTypes.HAPPY_VILLAGER;
            case "zz" -> ParticleTypes.CLOUD;
            case "mud" -> new BlockParticleOption(
                    ParticleTypes.BLOCK, Blocks.MUD.defaultBlockState());
            default -> null;
        };
        if (type == null) return;
        // Mud and puff get a small spread burst of 6 particles. Other kinds get one particle at
        // the exact point.
        int count = e.kind().equals("mud") || e.kind().equals("puff") ? 6 : 1;
        double spread = count > 1 ? 0.12 : 0.0;
        level.sendParticles(type, at.x, at.y, at.z, count, spread, spread, spread,
                e.kind().equals("note") ? 0.4 : 0.02);
    }

    /** A local offset rotated by yaw and added to the spot. */
    static Vec3 toWorld(Vec3 spot, float yaw, Vec3 local) {
        double r = Math.toRadians(yaw);
        double c = Math.cos(r), s = Math.sin(r);
        // This rotates around Y. At yaw 0 the offset is unchanged. At yaw 90, local (1, 0, 0)
        // becomes (0, 0, 1).
        return spot.add(local.x * c - local.z * s, local.y, local.x * s + local.z * c);
    }

    /** Where the allay must stand in the world: the story's {@code place} offset, turned to the animal's facing, taken from the animal's position. */
    static Vec3 spotFor(PetStories.Story story, Vec3 animalAt, float animalYaw) {
        Vec3 off = toWorld(Vec3.ZERO, animalYaw - 90.0f, story.place);
        // place is the animal's position as seen from the spot, so subtracting it from the animal
        // gives the spot.
        return animalAt.subtract(off);
    }

    @Nullable
    private Animal pick() {
        AbstractModAllay a = allay;
        // A homebody only picks animals near its home.
        final BlockPos home = livesAtHome() ? a.getHomePos() : null;
        // This is a box search, so corners reach past NOTICE_RANGE. Animals already held by any
        // allay are skipped.
        List<Animal> near = a.level().getEntitiesOfClass(Animal.class,
                a.getBoundingBox().inflate(NOTICE_RANGE),
                m -> PetStories.kindOf(m) != null && pettable(m) && !HELD.containsKey(m)
                        // The allay must be able to see it.
                        && a.hasLineOfSight(m)
                        && (home == null || m.blockPosition().closerThan(home, HOME_PET_RANGE)));
        // The nearest candidate wins.
        return near.stream().min(Comparator.comparingDouble(a::distanceToSqr)).orElse(null);
    }

    @Nullable
    private Animal animal() {
        if (animalId == null || !(allay.level() instanceof ServerLevel sl)) return null;
        return sl.getEntity(animalId) instanceof Animal a ? a : null;
    }

    /** Where a held animal is pinned and facing, and which allay holds it. */
    private record Hold(AbstractModAllay by, Vec3 at, float yaw) {}

    /**
     * HELD is static and shared by all allays and levels. It is keyed by the entity instance
     * itself, not by equality.
     */
    private static final Map<Entity, Hold> HELD =
            new IdentityHashMap<>();

    public static boolean isHeld(Entity animal) {
        return HELD.containsKey(animal);
    }

    /** Server-side: each tick a held animal is pinned to its hold position and facing while its allay is still petting; otherwise it is released. */
    @EventBusSubscriber(modid = "allayfolks")
    public static final class Holding {
        private Holding() {}

        @SubscribeEvent
        public static void onTick(EntityTickEvent.Post event) {
            Entity e = event.getEntity();
            // Every entity on every tick passes through here, so an empty map exits at once.
            if (e.level().isClientSide() || HELD.isEmpty()) return;
            Hold hold = HELD.get(e);
            if (hold == null) return;
            // The hold lapses by itself once either entity is gone or the allay stops petting,
            // even if stop() never ran.
            if (e.isRemoved() || hold.by().isRemoved() || !hold.by().isAtPetting()) {
                HELD.remove(e);
                return;
            }
            // Stop the animal's own movement and keep it at the hold position and facing.
            if (e instanceof Animal pet) {
                pet.getNavigation().stop();
                pet.setJumping(false);
                pet.xxa = 0;
                pet.zza = 0;
                pet.setYHeadRot(hold.yaw());
                pet.yBodyRot = hold.yaw();
            }
            e.setYRot(hold.yaw());
            // This runs after the animal's own tick, so any movement it made this tick is
            // overwritten.
            e.setPos(hold.at().x, hold.at().y, hold.at().z);
            e.setDeltaMovement(Vec3.ZERO);
        }
    }

    /** End the song for good, and start the 3–6 minute cooldown. */
    void stop() {
        Animal animal = animal();
        if (isPetting()) {
            allay.stopTriggeredAnim("pet", null);
            if (animal != null && allay.level() instanceof ServerLevel sl) {
                // An empty clip name closes the scene on clients.
                PetScenes.send(sl, allay, animal, "", animalYaw); // close it for remote clients too
            }
        }
        HELD.values().removeIf(h -> h.by() == allay);
        if (phase == Phase.APPROACHING) {
            allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            allay.getNavigation().stop();
        }
        release();
    }

    private void finish(Animal animal) {
        HELD.remove(animal);
        release();
    }

    private void release() {
        // This has to come before phase is cleared, since isPetting() reads the phase.
        if (isPetting()) allay.noPhysics = false; // hand the body back to physics
        phase = Phase.NONE;
        animalId = null;
        story = null;
        playing = null;
        cooldown = COOLDOWN_MIN_TICKS + allay.getRandom().nextInt(COOLDOWN_EXTRA_TICKS);
    }
}
