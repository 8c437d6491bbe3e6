package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.colony.AllayUnlocks;
import com.renronix.allayfolks.event.ActionBar;

import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Ghost mode. When at least {@link #NEEDS} monsters are after the owner, the allay dives into one of
 * them and holds it for a while. The possessed mob turns on the other monsters nearby, and they stop
 * targeting it. The allay comes back out when the time is up, the mob dies or leaves, or no other
 * monsters are left around it, and then rests before it can possess again.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class SpiritPossession {

    /** How long an allay stays inside a possessed mob. */
    public static final int POSSESS_TICKS = 30 * 20;
    /** How long the possessed mob may be without other monsters nearby before the allay leaves. */
    public static final int ALONE_TICKS = 2 * 20;
    /** Length of the dive from the allay's position into the mob's body. */
    public static final int DIVE_TICKS = 16;
    /** Pause after a possession ends before the next one can start. */
    public static final int COOLDOWN_TICKS = 60 * 20;
    /** Minimum number of monsters after the owner before the allay possesses one. */
    public static final int NEEDS = 3;

    /**
     * This is the mark isPossessed reads. canTake checks it too, so one mob can't be taken by two
     * allays at once.
     */
    private static final String TAG = "allayfolks_possessed_until";
    private static final String COOLDOWN_TAG = "PossessRest";
    private final AbstractModAllay allay;
    @Nullable private Mob possessed;
    private int ticks;
    private int alone;
    /** Ticks left before the allay may possess again. */
    private int rest;
    /** Where the allay started its dive into the mob. */
    @Nullable private Vec3 diveFrom;

    /** Range around the owner and the possessed mob in which monsters are considered. */
    static final double FIGHT_RANGE = 16;
    static final double NEAR_OWNER = 16;

    public SpiritPossession(AbstractModAllay allay) {
        this.allay = allay;
    }

    public boolean isPossessing() {
        return possessed != null;
    }

    @Nullable
    public Mob possessed() {
        return possessed;
    }

    /** Ticks left before the allay may possess again. */
    public int rest() {
        return rest;
    }

    public void setRest(int rest) {
        // Negative values are clamped to 0, which means no rest.
        this.rest = Math.max(0, rest);
    }

    /** Counts the rest down while no mob is possessed; called every tick regardless of state. */
    public void tickAlways() {
        if (rest > 0 && possessed == null) {
            rest--;
        }
    }
    
    public void tick(Player owner) {
        if (possessed != null) {
            tickInside(owner);
            return;
        }
        // Looks for monsters only once a second (every 20 ticks), and only when fully rested.
        if (rest > 0 || allay.tickCount % 20 != 0 || owner.isSpectator()) return;
        List<Mob> after = monstersAfter(owner);
        if (after.size() >= NEEDS) {
            allay.comeOutToHelp();
            // Picks a random mob among those after the owner, not the nearest.
            begin(owner, after.get(allay.getRandom().nextInt(after.size())));
        }
    }

    /** Every monster near the owner that is targeting it and can be possessed. */
    List<Mob> monstersAfter(Player owner) {
        AABB box = owner.getBoundingBox().inflate(FIGHT_RANGE);
        // Only mobs currently targeting this owner count toward NEEDS.
        return owner.level().getEntitiesOfClass(Mob.class, box, mob -> canTake(mob)
                && mob.getTarget() == owner && mob.distanceToSqr(owner) < MAX_RANGE_SQR);
    }

    static boolean canTake(Mob mob) {
        return mob instanceof Monster && mob.isAlive() && !mob.isNoAi() && !(mob instanceof Warden)
                && !mob.getType().builtInRegistryHolder().is(Tags.EntityTypes.BOSSES)
                && !isPossessed(mob);
    }
    /**
     * The box is a cube around the owner; this squared-distance test trims it to a sphere of
     * FIGHT_RANGE.
     */
    private static final double MAX_RANGE_SQR = FIGHT_RANGE * FIGHT_RANGE;

    private void begin(Player owner, Mob mob) {
        ServerLevel level = (ServerLevel) allay.level();
        possessed = mob;
        ticks = 0;
        alone = 0;
        // The mark expires on its own shortly after the possession should have ended,
        // in case the allay never gets to clear it.
        mob.getPersistentData().putLong(TAG, level.getGameTime() + POSSESS_TICKS + 20);
        allay.getNavigation().stop();
        // Start the dive from where the allay is now.
        diveFrom = allay.position();
        allay.triggerAnim("movement", "possess_dive");
        ActionBar.say(owner, allay, Component.translatable("speech.allayfolks.possess"));
        AllayUnlocks.count(allay, "mobs_possessed", 1);
        if (mob.getTarget() == owner) setTarget(mob, null);
    }

    private void tickInside(Player owner) {
        Mob mob = possessed;
        if (mob == null) {
            return;
        }
        // The tick counter advances only after the mob passes the alive, removed and level checks,
        // so the possession ends on tick 600 at the latest.
        if (!mob.isAlive() || mob.isRemoved() || mob.level() != allay.level() || ++ticks >= POSSESS_TICKS) {
            end();
            return;
        }
        ServerLevel level = (ServerLevel) allay.level();
        Vec3 inside = new Vec3(mob.getX(), mob.getY() + mob.getBbHeight() * 0.3, mob.getZ());
        if (ticks < DIVE_TICKS) {
            // Hover for the first part of the dive, then accelerate into the body.
            double t = Math.max(0, (ticks - DIVE_TICKS * 0.4) / (DIVE_TICKS * 0.6));
            Vec3 at = (diveFrom == null ? allay.position() : diveFrom).lerp(inside, t * t);
            allay.getLookControl().setLookAt(mob, 60, 60);
            allay.snapTo(at.x, at.y, at.z, allay.getYRot(), allay.getXRot());
            allay.setDeltaMovement(Vec3.ZERO);
            allay.getNavigation().stop();
            return;
        }
        if (ticks == DIVE_TICKS) {
            // The allay stays invisible from tick 16 until end makes it visible again.
            allay.setInvisible(true);
            trail(level, diveFrom == null ? allay.position() : diveFrom, inside);
            level.sendParticles(ParticleTypes.SOUL, inside.x, inside.y + mob.getBbHeight() * 0.3, inside.z,
                    14, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.05);
            level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                    SoundEvents.SOUL_ESCAPE.value(), SoundSource.NEUTRAL, 1.2F, 0.7F);
        }
        allay.snapTo(inside.x, inside.y, inside.z, allay.getYRot(), allay.getXRot());
        allay.setDeltaMovement(Vec3.ZERO);
        allay.getNavigation().stop();

        // Occasional soul particles show that the mob is possessed.
        if (ticks % 4 == 0) {
            level.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(),
                    1, mob.getBbWidth() * 0.4, mob.getBbHeight() * 0.3, mob.getBbWidth() * 0.4, 0.01);
        }

        AABB box = mob.getBoundingBox().inflate(FIGHT_RANGE);
        List<Mob> others = level.getEntitiesOfClass(Mob.class, box,
                other -> other != mob && other instanceof Monster && other.isAlive() && !other.isNoAi());
        // The nearest other monster becomes the possessed mob's foe.
        Mob foe = others.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        // Counts consecutive ticks with no foe; any foe resets it, so 40 foe-less ticks in a row
        // end the possession.
        alone = foe == null ? alone + 1 : 0;
        if (alone >= ALONE_TICKS) {
            end();
            return;
        }
        // Turn the possessed mob away from players and onto the foe.
        LivingEntity target = mob.getTarget();
        // Keeps a living non-player target the mob chose itself; it only switches when the target
        // is missing, dead or a player.
        if (foe != null && target != foe
                && (target == null || target == owner || !target.isAlive() || target instanceof Player)) {
            setTarget(mob, foe);
        } else if (foe == null && target instanceof Player) {
            setTarget(mob, null);
        }
        // Other monsters stop targeting the possessed mob.
        if (ticks % 10 == 1) {
            for (Mob other : others) {
                if (other.getTarget() == mob) {
                    setTarget(other, null);
                }
            }
        }
    }

    /**
     * Clears the state before the null check, so this is harmless to call when nothing is
     * possessed. The rest only starts if a mob was actually held.
     */
    public void end() {
        Mob mob = possessed;
        possessed = null;
        ticks = 0;
        alone = 0;
        allay.setInvisible(false);
        if (mob == null) return;
        // tickAlways skips the countdown while possessing, so the rest starts counting only from
        // here.
        rest = COOLDOWN_TICKS;
        mob.getPersistentData().remove(TAG);
        // Drop the fight with other monsters once the allay leaves.
        if (mob.isAlive() && mob.getTarget() instanceof Mob) {
            setTarget(mob, null);
        }

        if (allay.level() instanceof ServerLevel level) {
            Vec3 at = mob.position().add(0, mob.getBbHeight() + 0.3, 0);
            // The allay reappears just above the mob it left.
            allay.snapTo(at.x, at.y, at.z, allay.getYRot(), allay.getXRot());
            allay.triggerAnim("movement", "possess_out");
            level.sendParticles(ParticleTypes.SOUL, at.x, at.y, at.z, 12, 0.3, 0.3, 0.3, 0.04);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.ALLAY_AMBIENT_WITHOUT_ITEM,
                    SoundSource.NEUTRAL, 0.9F, 0.7F);
            // With monsters nearby, fly away from their middle, toward the owner if there is one.
            List<Mob> near = level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(6),
                    m -> m instanceof Monster && m.isAlive());
            if (!near.isEmpty()) {
                Vec3 middle = Vec3.ZERO;
                for (Mob m : near) middle = middle.add(m.position());
                middle = middle.scale(1.0 / near.size());
                LivingEntity owner = allay.getOwner();
                Vec3 from = owner != null && owner.level() == level ? owner.position() : at;
                Vec3 away = new Vec3(from.x - middle.x, 0, from.z - middle.z);
                // Guards against normalizing a near-zero vector when the start point sits within
                // 0.1 block of the monsters' middle.
                if (away.lengthSqr() < 0.01) {
                    away = new Vec3(allay.getRandom().nextDouble() - 0.5, 0, allay.getRandom().nextDouble() - 0.5);
                }
                // Lands 2.5 blocks past the owner, or 7 blocks from the exit point without one,
                // and 1.5 blocks up.
                Vec3 to = from.add(away.normalize().scale(owner != null ? 2.5 : 7)).add(0, 1.5, 0);
                allay.getNavigation().moveTo(to.x, to.y, to.z, 1.8);
            }
        }
    }

    /** A line of soul particles along the allay's dive path. */
    private static void trail(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.subtract(from);
        // About three particles per block, with at least 2 segments; a 5-block dive gives 15
        // segments and 16 particles.
        int n = Math.max(2, (int) (step.length() * 3));
        for (int i = 0; i <= n; i++) {
            Vec3 at = from.add(step.scale((double) i / n));
            level.sendParticles(ParticleTypes.SOUL, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0);
        }
    }

    private static void setTarget(Mob mob, @Nullable LivingEntity target) {
        mob.setTarget(target);
        // Brain-based mobs keep their target in memory as well.
        if (mob.getBrain().checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
            if (target == null) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            } else {
                mob.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, target);
            }
        }
    }

    /** Whether the mob carries an unexpired possession mark. */
    public static boolean isPossessed(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        // A mob without the mark, or whose expiry game time has passed, counts as free. This keeps
        // a stale mark from blocking possession forever.
        return data.contains(TAG) && data.getLongOr(TAG, 0L) > mob.level().getGameTime();
    }

    /** Explosions from a possessed mob break no blocks and spare players and allays. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Only explosions whose direct source is a marked mob are softened.
        if (event.getExplosion().getDirectSourceEntity() instanceof Mob mob && isPossessed(mob)) {
            event.getAffectedBlocks().clear();
            event.getAffectedEntities().removeIf(e -> e instanceof Player || e instanceof AbstractModAllay);
        }
    }

    public void save(CompoundTag tag) {
        // Only the rest is stored. After a reload the allay is not possessing, and the mob's mark
        // lapses on its own.
        tag.putInt(COOLDOWN_TAG, rest);
    }

    public void load(CompoundTag tag) {
        rest = tag.getIntOr(COOLDOWN_TAG, 0);
    }

    /** Hits by a possessed mob on anything but players freeze the victim and deal extra freeze damage. */
    @SubscribeEvent
    public static void onHit(LivingDamageEvent.Post event) {
        LivingEntity hit = event.getEntity();
        if (!(event.getSource().getEntity() instanceof Mob attacker)) return;
        if (!isPossessed(attacker) || hit == attacker || hit instanceof Player) return;
        if (event.getSource().is(DamageTypeTags.IS_FREEZING)) return; // skip the freeze damage dealt below
        if (!(hit.level() instanceof ServerLevel level)) return;
        if (hit.canFreeze()) {
            // Push the freeze bar past the frozen threshold.
            hit.setTicksFrozen(Math.max(hit.getTicksFrozen(), hit.getTicksRequiredToFreeze() + 40));
        }
        // Clear the hurt cooldown so the extra damage lands right after the hit.
        hit.setInvulnerableTime(0);
        hit.hurt(level.damageSources().freeze(), 2);
        level.sendParticles(ParticleTypes.SNOWFLAKE, hit.getX(), hit.getY() + hit.getBbHeight() * 0.6, hit.getZ(),
                8, hit.getBbWidth() * 0.4, hit.getBbHeight() * 0.3, hit.getBbWidth() * 0.4, 0.02);
    }

    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        // A possessed mob can't pick up a player as a new target while its mark lasts.
        if (event.getEntity() instanceof Mob mob
                && event.getNewAboutToBeSetTarget() instanceof Player && isPossessed(mob)) {
            event.setCanceled(true);
        } else if (event.getNewAboutToBeSetTarget() instanceof Mob target && isPossessed(target)) {
            // Nothing may target a possessed mob.
            event.setCanceled(true);
        }
    }
}
