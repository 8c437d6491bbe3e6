package com.renronix.allayfolks.entity.variant;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.AllaySkill;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Honey Allay. While powered it now and then picks a grounded enemy near the
 * player and lobs a jar of honey at it. The jar flies in an arc and shatters
 * at the target's feet, pooling honey around it: entities standing in the
 * puddle are slowed until it runs out. One 20s cooldown between throws.
 * Passive while riding: bees near the player calm down.
 */
public class BeeAllay extends AbstractModAllay {

    /** Seconds → ticks: the throw cooldown. */
    public static final int COOLDOWN_TICKS = 20 * 20;
    /** Seconds → ticks: how long the honey puddle lasts. */
    public static final double ZONE_RADIUS = 2.5;
    /**
     * 15 s × 20 = 300 ticks. It is shorter than COOLDOWN_TICKS (400), so a puddle has always run
     * out before the next jar can land.
     */
    public static final int ZONE_TICKS = 15 * 20;

    /**
     * The jar is held for 8 ticks before it leaves. getPresentedItem shows the honey bottle for
     * this whole stretch.
     */
    private static final int WINDUP_TICKS = 8;
    private static final double THROW_RANGE = 10.0;
    private static final double FLIGHT_PER_TICK = 0.9;
    // Movement multiplier applied to entities stuck in the puddle.
    private static final Vec3 HONEY_SLOWDOWN = new Vec3(0.4, 0.75, 0.4);

    private static final RawAnimation THROW = RawAnimation.begin().thenPlay("honey_throw");

    /**
     * This one shared stack is returned by getPresentedItem on every windup tick, so it is never
     * handed out as a fresh copy.
     */
    private static final ItemStack HONEY = new ItemStack(Items.HONEY_BOTTLE);
    private static final BlockParticleOption HONEY_BITS =
            new BlockParticleOption(ParticleTypes.BLOCK, Blocks.HONEY_BLOCK.defaultBlockState());

    /** Entity id of the honeyed mob, or -1. */
    private static final EntityDataAccessor<Integer> DATA_HONEYED =
            SynchedEntityData.defineId(BeeAllay.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HONEY_READY =
            SynchedEntityData.defineId(BeeAllay.class, EntityDataSerializers.BOOLEAN);
    /** Ticks until the jar leaves the allay. */
    private static final EntityDataAccessor<Integer> DATA_WINDUP =
            SynchedEntityData.defineId(BeeAllay.class, EntityDataSerializers.INT);
    /** Where the puddle pooled. */
    private static final EntityDataAccessor<Vector3fc> DATA_HONEY_AT =
            SynchedEntityData.defineId(BeeAllay.class, EntityDataSerializers.VECTOR3);
    /** Ticks of puddle left; 0 = no puddle on the ground. */
    private static final EntityDataAccessor<Integer> DATA_HONEY_TICKS =
            SynchedEntityData.defineId(BeeAllay.class, EntityDataSerializers.INT);

    // --- Pollen: the crop-growing skill, charged by the rider standing on
    // flowers (+2 for each new flower spot). With skills on, every 10 ticks
    // 2 pollen is spent to bonemeal the nearest growable crop in reach.
    public static final int POLLEN_MOST = 32;
    private static final int POLLEN_A_FLOWER = 2;
    private static final int POLLEN_A_CROP = 2;
    private static final int POLLEN_REACH = 4;
    private static final int POLLEN_EVERY = 10;
    /**
     * Kept within 0..POLLEN_MOST: charging clamps it, spending needs at least POLLEN_A_CROP, and
     * loading clamps it.
     */
    private int pollen;
    @Nullable
    private BlockPos lastFlower;

    /**
     * Counted in server AI steps and saved with the allay. aimedAt and the flight fields are not
     * saved, so a throw in progress is dropped when the allay unloads.
     */
    private int cooldown;
    @Nullable
    private Mob aimedAt;
    /** Where the jar left the allay (snapshot the launch tick) for the arc. */
    @Nullable
    private Vec3 flightFrom;
    private int flightTicks;
    private int flightTotal;

    public BeeAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override
    public String getVariantId() {
        return "bee";
    }

    @Override
    public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.BEE_FRIEND, AllayBoons.Boon.POLLEN);
    }

    @Override
    public AllaySkill getSkill() {
        return AllaySkill.POLLEN;
    }

    public int getPollen() {
        return pollen;
    }

    /** Charges on flowers; spends itself growing crops near the rider. */
    private void tickPollen(ServerLevel level, Player player) {
        BlockPos standing = player.blockPosition();
        // Checks both the rider's own block and the block above it.
        boolean onFlower = level.getBlockState(standing).is(BlockTags.FLOWERS)
                || level.getBlockState(standing.above()).is(BlockTags.FLOWERS);
        // lastFlower stops the rider from recharging by standing still. Only a different flower
        // block adds pollen, and nothing is recorded while pollen is full.
        if (onFlower && !standing.equals(lastFlower) && pollen < POLLEN_MOST) {
            lastFlower = standing;
            pollen = Math.min(POLLEN_MOST, pollen + POLLEN_A_FLOWER);
            level.sendParticles(ParticleTypes.WAX_ON,
                    standing.getX() + 0.5, standing.getY() + 0.6, standing.getZ() + 0.5,
                    4, 0.3, 0.3, 0.3, 0.1);
            level.playSound(null, standing, SoundEvents.BEE_POLLINATE, SoundSource.NEUTRAL, 0.7f, 1.2f);
            showSkillGauge();
        }
        // This spends at most 2 pollen per 10 ticks, so a full 32 grows 16 crops over at least 160
        // ticks.
        if (skillsOn(player) && pollen >= POLLEN_A_CROP && tickCount % POLLEN_EVERY == 0) {
            // Grow the nearest growable crop in reach, one spot per check.
            for (BlockPos pos : BlockPos.withinManhattan(standing, POLLEN_REACH + 1, POLLEN_REACH + 1, POLLEN_REACH + 1)) {
                BlockState state = level.getBlockState(pos);
                // A block must look like a crop and also accept bonemeal. Blocks tagged as crops
                // that cannot be bonemealed are skipped.
                if (!(state.getBlock() instanceof CropBlock || state.getBlock() instanceof StemBlock
                        || state.is(BlockTags.CROPS)) || !(state.getBlock() instanceof BonemealableBlock grower)) {
                    continue;
                }
                if (Math.abs(pos.getY() - standing.getY()) > 1
                        || !grower.isValidBonemealTarget(level, pos, state, BonemealSource.MOB)) {
                    continue;
                }
                grower.performBonemeal(level, random, pos, state, BonemealSource.MOB);
                pollen -= POLLEN_A_CROP;
                level.levelEvent(1505, pos, 0);
                level.sendParticles(ParticleTypes.FALLING_NECTAR,
                        pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 6, 0.3, 0.2, 0.3, 0.0);
                showSkillGauge();
                break;
            }
        }
        // The float cast avoids integer division. For example, 16 pollen gives 16/32 = 0.5, not 0.
        setSkillGauge(pollen / (float) POLLEN_MOST, false, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HONEYED, -1);
        builder.define(DATA_HONEY_READY, true);
        builder.define(DATA_WINDUP, 0);
        builder.define(DATA_HONEY_AT, new Vector3f());
        builder.define(DATA_HONEY_TICKS, 0);
    }

    /** The live puddle, or null when no honey is pooled. Synced: client-safe. */
    @Nullable
    public Vec3 getHoneyPuddle() {
        // DATA_HONEY_AT keeps its last value after the puddle ends, so the tick count alone
        // decides whether a puddle exists.
        if (entityData.get(DATA_HONEY_TICKS) <= 0) {
            return null;
        }
        Vector3fc at = entityData.get(DATA_HONEY_AT);
        return new Vec3(at.x(), at.y(), at.z());
    }

    /** Ticks the puddle has left. */
    public int getHoneyTicksLeft() {
        return entityData.get(DATA_HONEY_TICKS);
    }

    /**
     * True while the entity is on the pooled honey: within the radius
     * horizontally and at most one block above or below the puddle.
     */
    public boolean isInHoney(Entity entity) {
        Vec3 puddle = getHoneyPuddle();
        if (puddle == null) {
            return false;
        }
        double dx = entity.getX() - puddle.x;
        double dz = entity.getZ() - puddle.z;
        // Compares squared distances: a radius of 2.5 gives 6.25.
        return dx * dx + dz * dz <= ZONE_RADIUS * ZONE_RADIUS
                && Math.abs(entity.getY() - puddle.y) <= 1.0;
    }

    /**
     * Whether the pooled honey is slowing this entity right now: a grounded,
     * passenger-free entity wading the puddle, not a player, not an
     * allay — and not a pet with the same owner as this allay.
     */
    public boolean isSlowedByHoney(LivingEntity entity) {
        if (!entity.isAlive() || entity instanceof Player || entity instanceof Allay
                || !entity.onGround() || entity.isNoGravity() || entity.isPassenger()
                || !isInHoney(entity)) {
            return false;
        }
        // A pet is spared only when both it and this allay have an owner and the UUIDs match.
        // Unowned pets are slowed.
        boolean yours = entity instanceof OwnableEntity owned
                && owned.getOwnerReference() != null
                && getOwnerReference() != null
                && owned.getOwnerReference().getUUID().equals(getOwnerReference().getUUID());
        return !yours;
    }

    /** The mob last hit by a jar, or null. */
    @Nullable
    public Mob getHoneyedMob() {
        int id = entityData.get(DATA_HONEYED);
        // Returns null for -1, for an id that no longer resolves, and for a non-Mob entity. On the
        // client the id resolves against the client's own entity list.
        return id >= 0 && level().getEntity(id) instanceof Mob mob ? mob : null;
    }

    public boolean isHoneyReady() {
        return entityData.get(DATA_HONEY_READY);
    }

    @Override
    public ItemStack getPresentedItem() {
        return entityData.get(DATA_WINDUP) > 0 ? HONEY : super.getPresentedItem();
    }

    @Override
    protected void tickPower(Player player) {
        AllayBoons.give(player, AllayBoons.Boon.BEE_FRIEND);
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        // Bees are calmed once a second rather than every tick.
        if (tickCount % 20 == 0) {
            calmBees(level, player);
        }
        tickPollen(level, player);
        // A non-null aimedAt covers both the windup and the flight, so a second throw can never
        // start while one is in progress.
        if (cooldown > 0 || aimedAt != null || tickCount % 10 != 0) {
            return;
        }
        // Every tenth tick there is a 40% chance to start a throw.
        if (random.nextFloat() < 0.4f) {
            Mob target = pickTarget(level, player);
            if (target != null) {
                aimedAt = target;
                entityData.set(DATA_WINDUP, WINDUP_TICKS);
                triggerAnim("movement", "honey_throw");
                playSound(SoundEvents.BEEHIVE_WORK, 0.8f, 1.4f);
            }
        }
    }

    /** Angry bees near the rider drop whatever they're mad at and carry on. */
    private void calmBees(ServerLevel level, Player player) {
        List<Bee> bees = level.getEntitiesOfClass(Bee.class, player.getBoundingBox().inflate(24.0),
                bee -> bee.getTarget() == player || player.getUUID().equals(bee.getPersistentAngerTarget()));
        for (Bee bee : bees) {
            bee.stopBeingAngry();
            bee.setTarget(null);
        }
    }

    /**
     * Nearest grounded hostile in range and in sight that is either targeting
     * the rider or within 8 blocks of them.
     */
    @Nullable
    private Mob pickTarget(ServerLevel level, Player player) {
        Mob best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(THROW_RANGE),
                candidate -> AllayPowers.isHostileTo(candidate, player) && AllayPowers.canBlind(candidate)
                        && candidate.onGround() && !(candidate instanceof Ghast)
                        && !(candidate instanceof Phantom)
                        && !candidate.isNoGravity() && hasLineOfSight(candidate))) {
            double distance = mob.distanceToSqr(player);
            // The distance is squared, so 64.0 means 8 blocks. A mob targeting the rider qualifies
            // anywhere within THROW_RANGE.
            if ((mob.getTarget() == player || distance < 64.0) && distance < bestDistance) {
                best = mob;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // The throw runs before the puddle step. A splat sets 300 ticks, and tickStuck then drops
        // it to 299 and slows mobs in the same step.
        tickThrow(serverLevel);
        tickStuck(serverLevel);
        if (cooldown > 0) {
            cooldown--;
        }
        boolean ready = cooldown <= 0;
        // The flag is written only when it changes, not every tick.
        if (ready != isHoneyReady()) {
            entityData.set(DATA_HONEY_READY, ready);
        }
    }

    /** Tracks the target through the windup, then flies the jar to them. */
    private void tickThrow(ServerLevel level) {
        Mob target = aimedAt;
        if (target == null) {
            return;
        }
        // An aborted throw never starts the cooldown, so a new target can be picked on a later
        // check.
        if (!target.isAlive() || target.level() != level() || getPowerPlayer() == null) {
            aimedAt = null;
            flightFrom = null;
            entityData.set(DATA_WINDUP, 0);
            return;
        }
        int windup = entityData.get(DATA_WINDUP);
        if (windup > 0) {
            getLookControl().setLookAt(target);
            entityData.set(DATA_WINDUP, windup - 1);
            // windup holds the value from before the decrement. The launch therefore happens on
            // the tick DATA_WINDUP reaches 0, and the flight advances from the next step.
            if (windup == 1) {
                // Last windup tick: the jar leaves and the flight starts.
                flightFrom = position().add(0.0, getBbHeight() * 0.6, 0.0);
                // The flight takes ceil(distance / 0.9) ticks, with a floor of 3. For example, 6
                // blocks gives 7 ticks, and 1 block gives 2, raised to 3. The floor also keeps the
                // divisor below nonzero.
                flightTotal = Math.max(3, (int) Math.ceil(flightFrom.distanceTo(target.position())
                        / FLIGHT_PER_TICK));
                flightTicks = 0;
                playSound(SoundEvents.HONEY_DRINK.value(), 0.6f, 1.5f);
            }
            return;
        }
        if (flightFrom == null) {
            return; // no flight started yet
        }
        flightTicks++;
        double t = flightTicks / (double) flightTotal;
        // The end point tracks the target each tick, so the jar follows a moving mob.
        Vec3 to = target.position().add(0.0, 0.1, 0.0);
        // The arc height is a quarter of the distance, capped at 2.5. For example, 8 blocks gives
        // 2.0 and 12 blocks gives 2.5.
        double arc = Math.min(2.5, flightFrom.distanceTo(to) * 0.25);
        // 4t(1−t) is 0 at both ends and 1 at t = 0.5. The jar therefore leaves and lands on the
        // straight line and peaks arc blocks above its midpoint.
        Vec3 at = flightFrom.lerp(to, t).add(0.0, arc * 4.0 * t * (1.0 - t), 0.0);
        level.sendParticles(HONEY_BITS, at.x, at.y, at.z, 2, 0.04, 0.04, 0.04, 0.0);
        level.sendParticles(ParticleTypes.FALLING_HONEY, at.x, at.y, at.z, 1, 0.02, 0.02, 0.02, 0.0);
        if (flightTicks >= flightTotal) {
            splat(level, target);
            aimedAt = null;
            flightFrom = null;
        }
    }

    /**
     * The impact: mark the target, pool honey where it stands and start the
     * cooldown.
     */
    private void splat(ServerLevel level, Mob target) {
        entityData.set(DATA_HONEYED, target.getId());
        // The puddle is fixed where the target stood on impact. It does not follow the mob
        // afterwards.
        entityData.set(DATA_HONEY_AT, target.position().toVector3f());
        entityData.set(DATA_HONEY_TICKS, ZONE_TICKS);
        cooldown = COOLDOWN_TICKS;
        level.sendParticles(HONEY_BITS, target.getX(), target.getY() + 0.1, target.getZ(),
                40, 1.25, 0.05, 1.25, 0.0);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.HONEY_BLOCK_SLIDE, SoundSource.NEUTRAL, 1.0f, 0.8f);
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.HONEY_BLOCK_BREAK, SoundSource.NEUTRAL, 0.8f, 1.0f);
    }

    /**
     * Reapply the slowdown every tick (makeStuckInBlock only holds one step)
     * and retire the puddle when it runs out.
     */
    private void tickStuck(ServerLevel level) {
        Vec3 puddle = getHoneyPuddle();
        if (puddle == null) {
            return;
        }
        // The decrement comes before the search. On the step that reaches 0 nobody is slowed, and
        // getHoneyPuddle returns null from then on.
        int left = entityData.get(DATA_HONEY_TICKS) - 1;
        entityData.set(DATA_HONEY_TICKS, left);
        if (left <= 0) {
            level.sendParticles(HONEY_BITS, puddle.x, puddle.y + 0.1, puddle.z,
                    12, 1.0, 0.05, 1.0, 0.0);
            // The honeyed mark is cleared only when the puddle ends. It is not cleared when the
            // mob dies.
            entityData.set(DATA_HONEYED, -1);
            return;
        }
        // Search box wider than the puddle; isSlowedByHoney does the exact check.
        AABB zone = new AABB(puddle, puddle).inflate(3.5, 1.5, 3.5);
        for (LivingEntity mob : level.getEntitiesOfClass(LivingEntity.class, zone, this::isSlowedByHoney)) {
            mob.makeStuckInBlock(Blocks.HONEY_BLOCK.defaultBlockState(), HONEY_SLOWDOWN);
            // Adding the entity id staggers the drips. Each mob drips about once every 8 ticks,
            // but not all on the same tick.
            if ((left + mob.getId()) % 8 == 0) {
                level.sendParticles(ParticleTypes.DRIPPING_HONEY,
                        mob.getX(), mob.getY() + 0.3, mob.getZ(),
                        1, mob.getBbWidth() * 0.4, 0.05, mob.getBbWidth() * 0.4, 0.0);
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Client only. This reads the synced puddle data, so no server state is needed.
        Vec3 puddle = level().isClientSide() ? getHoneyPuddle() : null;
        if (puddle != null && random.nextInt(4) == 0) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // The sqrt spreads particles evenly over the disk's area instead of bunching them at
            // the centre.
            double r = Math.sqrt(random.nextDouble()) * ZONE_RADIUS;
            level().addParticle(ParticleTypes.LANDING_HONEY,
                    puddle.x + Math.cos(angle) * r, puddle.y + 0.05, puddle.z + Math.sin(angle) * r,
                    0, 0, 0);
        }
        // An occasional drip while a throw is ready.
        if (level().isClientSide() && getPowerPlayer() != null && isHoneyReady() && random.nextInt(25) == 0) {
            level().addParticle(ParticleTypes.DRIPPING_HONEY,
                    getX() + (random.nextDouble() - 0.5) * 0.25, getY() + 0.15,
                    getZ() + (random.nextDouble() - 0.5) * 0.25, 0, 0, 0);
        }
    }

    @Override
    protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
        movement.triggerableAnim("honey_throw", THROW);
    }

    @Override
    public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        tag.putInt("HoneyCooldown", cooldown);
        tag.putInt("Pollen", pollen);
    }

    @Override
    public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // A missing key loads as 0, meaning the throw is ready.
        cooldown = tag.getIntOr("HoneyCooldown", 0);
        pollen = Mth.clamp(tag.getIntOr("Pollen", 0), 0, POLLEN_MOST);
    }
}
