package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.SpiritAllay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.particles.DustColorTransitionOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * When a mob hurts the player a spirit allay belongs to, the spirit comes out
 * and breathes a chill on the attacker: it is brought to the edge of freezing
 * and slowed, with soul particles and a ghostly mist. Unowned mobs right beside
 * the target take the chill too.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class SpiritChill {

    private SpiritChill() {
    }

    /** Slowness duration after the chill, in ticks. */
    public static final int SLOW_TICKS = 100;

    /** Cooldown between breaths, in ticks. */
    public static final int EVERY = 60;

    /** How far from the player a spirit allay may be to answer. */
    static final double REACH = 16;

    /** Persistent-data key holding the game time of the allay's last breath. */
    private static final String LAST = "allayfolks_chill_breath";

    public static final double SPREAD = 1.0D;

    /** Ticks into the breath when the inhale sound plays and the jet starts. */
    public static final int INHALE_TICKS = 11;

    private static final DustColorTransitionOptions GHOST_MIST =
            new DustColorTransitionOptions(0xB8EBFF, 0xCCB3FF, 1.4f);

    /** How many ticks the jet blows. */
    static final int GUST_TICKS = 10;

    /** Tick at which the breath reaches the mob and chills it. */
    public static final int ARRIVES = 16;

    /**
     * age is a one-element array so the counter can advance inside the immutable record.
     */
    private record Gust(ServerLevel level, SpiritAllay allay, Mob mob, int[] age) {
    }

    /** The breaths in flight, advanced each server tick. */
    private static final List<Gust> GUSTS = new ArrayList<>();

    @SubscribeEvent
    public static void onOwnerHit(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getSource().getEntity() instanceof Mob mob
                && player.level() instanceof ServerLevel level
                && mob.isAlive() && !SpiritPossession.isPossessed(mob)) {
            for (SpiritAllay allay : level.getEntitiesOfClass(SpiritAllay.class,
                    player.getBoundingBox().inflate(REACH), allay ->
                            allay.getPowerPlayer() == player && !allay.isPossessing() && !allay.isGhosting())) {
                long now = level.getGameTime();
                // A missing key reads as 0. Allays still cooling down are skipped, and the first
                // one that can breathe is the only one to act.
                if (now - allay.getPersistentData().getLongOr(LAST, 0L) < EVERY) continue;
                allay.getPersistentData().putLong(LAST, now);

                allay.comeOutToHelp();
                breathe(level, allay, mob);
                return;
            }
        }
    }

    /** Turns the allay to the mob, plays the chill-blow animation and queues the breath. */
    static void breathe(ServerLevel level, SpiritAllay allay, Mob mob) {
        allay.getLookControl().setLookAt(mob, 60f, 60f);
        allay.triggerAnim("movement", "chill_blow");
        GUSTS.add(new Gust(level, allay, mob, new int[]{0}));
    }

    /** Chills the mob and any unowned mob right beside it. */
    static void chill(ServerLevel level, SpiritAllay allay, Mob mob) {
        chillOne(level, allay, mob);

        for (Mob other : level.getEntitiesOfClass(Mob.class,
                mob.getBoundingBox().inflate(1.0, 0.5, 1.0),
                m -> m != mob && m.isAlive() && !(m instanceof AbstractModAllay)
                        && !SpiritPossession.isPossessed(m)
                        && (!(m instanceof OwnableEntity pet) || pet.getOwnerReference() == null))) {
            chillOne(level, allay, other);
            level.sendParticles(ParticleTypes.SOUL, other.getX(),
                    other.getY() + other.getBbHeight() * 0.6, other.getZ(),
                    6, other.getBbWidth() * 0.4, other.getBbHeight() * 0.3, other.getBbWidth() * 0.4, 0.02);
        }
    }

    private static void chillOne(ServerLevel level, SpiritAllay allay, Mob mob) {
        level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                SoundEvents.PLAYER_HURT_FREEZE, SoundSource.NEUTRAL, 0.7f, 1.2f);

        // Bring the mob to the edge of freezing.
        if (mob.canFreeze()) {
            // One tick short of freezing. max keeps a mob that is already colder than this.
            mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), mob.getTicksRequiredToFreeze() - 1));
        }

        // Amplifier 1 is Slowness II, with the allay as its source.
        mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, SLOW_TICKS, 1), allay);
    }

    // ===== PER-TICK WIND =====

    /** One tick of the jet from the allay's mouth to the mob, with puffs at the mob on two of the ticks. */
    private static void gust(ServerLevel level, SpiritAllay allay, Mob mob, int age) {
        allay.getLookControl().setLookAt(mob, 60f, 60f);

        Vec3 to = mob.position().add(0, mob.getBbHeight() * 0.6, 0);
        Vec3 eye = allay.getEyePosition();
        Vec3 aim = to.subtract(eye).normalize();
        Vec3 mouth = eye.add(aim.scale(0.25)).add(0, -0.1, 0);
        // The jet speed grows with distance and is capped. For example, 3 blocks gives 0.5.
        double speed = Math.min(0.9, to.distanceTo(mouth) / 6.0);

        RandomSource rand = level.getRandom();
        for (int i = 0; i < 4; i++) {
            Vec3 d = aim.add(rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.08, rand.nextGaussian() * 0.08);
            // With a count of 0, the offset acts as the direction and the last argument as its
            // speed multiplier.
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, mouth.x, mouth.y, mouth.z, 0, d.x, d.y, d.z, speed * 0.7);
            level.sendParticles(ParticleTypes.SOUL, mouth.x, mouth.y, mouth.z, 0, d.x, d.y, d.z, speed * 0.6);
            level.sendParticles(GHOST_MIST, mouth.x, mouth.y, mouth.z, 0, d.x, d.y, d.z, speed);
        }

        // age counts from the inhale, so 5 and 8 fall on absolute ticks 16 and 19. The first puff
        // lands with the chill at ARRIVES.
        if (age == 5 || age == 8) {
            level.sendParticles(GHOST_MIST, to.x, to.y, to.z, 14,
                    mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.02);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, to.x, to.y, to.z, 10,
                    mob.getBbWidth() * 0.35, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.35, 0.02);
            level.sendParticles(ParticleTypes.SOUL, to.x, to.y, to.z, 6,
                    mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.04);
            level.sendParticles(ParticleTypes.SOUL, to.x, to.y, to.z, 4,
                    mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.02);
        }
    }

    /** Advances every breath in flight and drops finished or broken ones. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        Iterator<Gust> it = GUSTS.iterator();
        while (it.hasNext()) {
            Gust breath = it.next();
            // The post-increment yields the age before this tick, so the first tick sees 0.
            int age = breath.age()[0]++;
            // Ticks 0 to 20 run and the breath is dropped at 21. It is dropped earlier if either
            // entity dies or the allay changes level.
            if (age >= INHALE_TICKS + GUST_TICKS || !breath.allay().isAlive() || !breath.mob().isAlive()
                    || breath.allay().level() != breath.level()) {
                it.remove();
                continue;
            }
            breath.allay().getLookControl().setLookAt(breath.mob(), 60f, 60f);
            if (age == INHALE_TICKS) {
                breath.level().playSound(null, breath.allay().getX(), breath.allay().getY(), breath.allay().getZ(),
                        SoundEvents.POWDER_SNOW_BREAK, SoundSource.NEUTRAL, 1.0f, 0.6f);
            }
            // ARRIVES must stay below INHALE_TICKS + GUST_TICKS, or the chill never fires.
            if (age == ARRIVES) chill(breath.level(), breath.allay(), breath.mob());
            // The jet runs on ticks 11 to 20 and receives 0 to 9.
            if (age >= INHALE_TICKS) gust(breath.level(), breath.allay(), breath.mob(), age - INHALE_TICKS);
        }
    }
}
