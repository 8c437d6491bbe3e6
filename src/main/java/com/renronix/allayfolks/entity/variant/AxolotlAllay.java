package com.renronix.allayfolks.entity.variant;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

/** The axolotl allay. It swims freely, keeps an air bubble on its owner's head while
 * the owner is underwater (refilling breath but slowing their swimming), pushes boats,
 * and can play dead: regeneration for the player and nearby mobs dropping them as a
 * target, followed by a long rest. */
public class AxolotlAllay extends AbstractModAllay {
    /**
     * Also the search radius for playDead. Mobs are cleared within twice this, 32 blocks.
     */
    public static final double BUBBLE_RANGE = 16.0;
    /** Air the bubble gives the owner each tick. */
    private static final int AIR_PER_TICK = 4;

    // Underwater formation beside the owner:
    //   • STICK_STOP_DISTANCE — once at the spot and the owner is nearly still, stop moving.
    //   • STICK_SIDE_OFFSET — how far to the owner's side the spot lies.
    //   • STICK_LEAD_TICKS — how many ticks of the owner's movement the spot leads by.
    //   • STICK_TELEPORT_DISTANCE — beyond this (or when stuck) the allay catches up.
    //   • STICK_MIN_SPEED / STICK_MAX_SPEED — bounds of the swim speed toward the spot.
    private static final double STICK_STOP_DISTANCE = 1.0;
    private static final double STICK_SIDE_OFFSET = 1.1;
    private static final double STICK_LEAD_TICKS = 4.0;
    private static final double STICK_TELEPORT_DISTANCE = 12.0;
    private static final double STICK_MIN_SPEED = 1.0;
    private static final double STICK_MAX_SPEED = 3.5;
    /** Slows the owner's swimming while the bubble is on them. */
    private static final Identifier SWIM_SLOWDOWN_ID = Identifier.fromNamespaceAndPath("allayfolks", "air_bubble_swim");
    /**
     * ADD_MULTIPLIED_TOTAL with -0.3 scales the final swim speed by 0.7, so 1.0 becomes 0.7.
     */
    private static final AttributeModifier SWIM_SLOWDOWN =
            new AttributeModifier(SWIM_SLOWDOWN_ID, -0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    /** The entity id of the player the bubble is on (-1: none), synced to the client. */
    private static final EntityDataAccessor<Integer> DATA_BUBBLE_PLAYER =
            SynchedEntityData.defineId(AxolotlAllay.class, EntityDataSerializers.INT);
    /** Playing dead, synced for the animation state. */
    private static final EntityDataAccessor<Boolean> DATA_PLAYING_DEAD =
            SynchedEntityData.defineId(AxolotlAllay.class, EntityDataSerializers.BOOLEAN);
    /** Ticks spent playing dead, and the rest in ticks before it can play dead again. */
    public static final int DEAD_TICKS = 200;
    /**
     * 6000 ticks, which is five minutes at 20 ticks per second.
     */
    public static final int DEAD_REST = 20 * 60 * 5;
    private int deadTicks;
    private int deadRest;

    public AxolotlAllay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
        // Water is no obstacle to its pathfinding.
        setPathfindingMalus(PathType.WATER, 0.0F);
        setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
    }

    // Outside lava, never jump out of the fluid.
    @Override
    public double getFluidJumpThreshold() {
        // No fluid depth reaches Double.MAX_VALUE, so it never jumps out of water.
        return isInLava() ? super.getFluidJumpThreshold() : Double.MAX_VALUE;
    }

    /**
     * Currents never move it.
     */
    public boolean isPushedByFluid(FluidType type) {
        return false;
    }

    // In water it swims: it moves along its own heading with water drag and no gravity.
    @Override
    public void travel(Vec3 travelVector) {
        // Only the authoritative side runs the swim physics. Drag keeps 0.91 of the speed each
        // tick: 1.0 falls to about 0.39 after ten ticks.
        if (isLocalInstanceAuthoritative() && isInWater()) {
            moveRelative(getSpeed(), travelVector);
            move(MoverType.SELF, getDeltaMovement());
            setDeltaMovement(getDeltaMovement().scale(0.91F));
            calculateEntityAnimation(false);
            return;
        }
        super.travel(travelVector);
    }

    @Override
    public boolean pushesBoats() {
        return true;
    }

    @Override
    public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.AIR_BUBBLE, AllayBoons.Boon.BOAT_PUSH, AllayBoons.Boon.PLAY_DEAD);
    }

    @Override
    public AllaySkill getSkill() {
        return AllaySkill.PLAY_DEAD;
    }

    /** Lets the first rested axolotl allay near a player in water play dead for them. */
    public static void playDead(Player player) {
        if (!player.isInWater()) return;
        // Only the first matching allay plays dead, because of the return below. It must be
        // neither playing dead nor resting.
        for (AxolotlAllay allay : player.level().getEntitiesOfClass(AxolotlAllay.class,
                player.getBoundingBox().inflate(BUBBLE_RANGE),
                a -> a.getPowerPlayer() == player && a.deadTicks == 0 && a.deadRest == 0)) {
            allay.deadTicks = DEAD_TICKS;
            allay.deadRest = DEAD_REST;
            AllayBoons.give(player, AllayBoons.Boon.PLAY_DEAD);
            // Amplifier 1 is Regeneration II. It is ambient, with no particles and no icon, and
            // lasts exactly the play-dead time.
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, DEAD_TICKS, 1, true, false, false));
            // Mobs targeting the player drop the target and stop their path.
            for (Mob mob : player.level().getEntitiesOfClass(Mob.class,
                    player.getBoundingBox().inflate(BUBBLE_RANGE * 2),
                    m -> m.getTarget() == player)) {
                mob.setTarget(null);
                mob.getNavigation().stop();
                // Brain-driven mobs keep their target in memory, so that is erased as well as the
                // plain target.
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            allay.playSound(SoundEvents.AXOLOTL_DEATH, 1.0F, 1.2F);
            allay.showSkillGauge();
            return;
        }
    }

    @Override
    protected void tickPower(Player player) {
        if (deadTicks > 0) AllayBoons.give(player, AllayBoons.Boon.PLAY_DEAD);
    }

    @Override
    public boolean isPlayingDead() {
        return entityData.get(DATA_PLAYING_DEAD);
    }

    @Override
    public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        // deadTicks is not saved, so a reload ends playing dead but keeps the rest.
        tag.putInt("PlayDeadRest", deadRest);
    }

    @Override
    public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // A stored rest outside 0..DEAD_REST is clamped into range.
        deadRest = Mth.clamp(tag.getIntOr("PlayDeadRest", 0), 0, DEAD_REST);
    }

    @Override
    public String getVariantId() {
        return "axolotl";
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BUBBLE_PLAYER, -1);
        builder.define(DATA_PLAYING_DEAD, false);
    }

    /** The player this axolotl is bubbling, if any. */
    @Nullable
    public Player getBubblePlayer() {
        int id = entityData.get(DATA_BUBBLE_PLAYER);
        // -1 means none. An id whose entity is not loaded, or is not a player, also gives null.
        return id >= 0 && level().getEntity(id) instanceof Player player ? player : null;
    }

    @Override
    protected void customServerAiStep(ServerLevel serverLevel) {
        super.customServerAiStep(serverLevel);
        tickAirBubble();
        // The rest only counts down after playing dead ends. One use therefore blocks the next for
        // 200 + 6000 ticks.
        if (deadTicks > 0) {
            deadTicks--;
        } else if (deadRest > 0) {
            deadRest--;
        }
        entityData.set(DATA_PLAYING_DEAD, deadTicks > 0);
        // The gauge fills as the rest runs out; the last value is the rest in seconds.
        setSkillGauge(1.0F - (float) deadRest / DEAD_REST, deadRest > 0, (deadRest + 19) / 20);
    }

    private void tickAirBubble() {
        Player owner = getOwner();
        // Steering runs every tick, whether or not the bubble applies.
        stickToOwnerUnderwater(owner);

        Player bubbled = owner != null && owner.isAlive() && !owner.isSpectator() && isWithPlayer(owner)
                && distanceToSqr(owner) < BUBBLE_RANGE * BUBBLE_RANGE && headUnderwater(owner)
                ? owner : null;
        int bubbledId = bubbled != null ? bubbled.getId() : -1;
        int previous = entityData.get(DATA_BUBBLE_PLAYER);
        // Syncing and sounds happen only when the bubbled player changes. The slowdown below is
        // reapplied each tick, but setSwimSlowdown does nothing when it is already on.
        if (bubbledId != previous) {
            entityData.set(DATA_BUBBLE_PLAYER, bubbledId);
            // The sound plays at the new player when the bubble starts, and at the previous player
            // when it pops.
            Player atPlayer = bubbled != null ? bubbled
                    : level().getEntity(previous) instanceof Player stale ? stale : null;
            // The previous player loses the swim slowdown as soon as the bubble leaves them.
            if (level().getEntity(previous) instanceof Player stale) setSwimSlowdown(stale, false);
            if (bubbled != null) {
                getLookControl().setLookAt(bubbled);
                triggerAnim("movement", "interact1");
                playSound(SoundEvents.ALLAY_ITEM_GIVEN, 1.0F, 1.1F + getRandom().nextFloat() * 0.15F);
            }
            if (atPlayer != null) {
                level().playSound(null, atPlayer.getX(), atPlayer.getEyeY(), atPlayer.getZ(),
                        bubbled != null ? SoundEvents.BUBBLE_COLUMN_UPWARDS_INSIDE : SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                        SoundSource.NEUTRAL, 1.0F, bubbled != null ? 1.3F : 1.0F);
            }
        }
        if (bubbled == null) return;
        AllayBoons.give(bubbled, AllayBoons.Boon.AIR_BUBBLE);
        setSwimSlowdown(bubbled, true);
        // Adds 4 air per tick, capped at the maximum. With a maximum of 300, empty to full takes
        // 75 ticks.
        bubbled.setAirSupply(Math.min(bubbled.getMaxAirSupply(), bubbled.getAirSupply() + AIR_PER_TICK));
    }

    // While the owner's head is underwater, swim to a spot beside their head that leads
    // their movement: steered directly when the way is clear, pathfinding otherwise.
    private void stickToOwnerUnderwater(@Nullable Player owner) {
        if (owner == null || !owner.isAlive() || owner.isSpectator() || isPerched()
                || !isWithPlayer(owner) || !headUnderwater(owner)) {
            return;
        }
        // The brain's walk target would fight the steering below, so it is dropped.
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        getLookControl().setLookAt(owner, this.getMaxHeadYRot() + 20, this.getMaxHeadXRot());

        // True when it caught up instead of steering. Nothing more is needed this tick.
        if (catchUpIfStuckOrFar(owner, STICK_TELEPORT_DISTANCE)) {
            return;
        }

        // The owner's movement over the last tick. Four ticks of it set how far the spot leads.
        Vec3 moving = owner.position().subtract(owner.xo, owner.yo, owner.zo);
        // Horizontal (pitch 0), turned 90° from the owner's facing, 1.1 blocks long.
        Vec3 side = Vec3.directionFromRotation(0.0F, owner.getYRot() - 90.0F).scale(STICK_SIDE_OFFSET);
        Vec3 spot = owner.getEyePosition().add(side).add(0.0, -0.3, 0.0).add(moving.scale(STICK_LEAD_TICKS));
        double distance = Math.sqrt(distanceToSqr(spot));
        // A squared movement under 0.001 means the owner moves less than about 0.03 blocks per
        // tick.
        if (distance < STICK_STOP_DISTANCE && moving.lengthSqr() < 0.001) {
            getNavigation().stop();
            return;
        }
        // Speed is half the distance, kept within 1.0..3.5. At 4 blocks it is 2.0, at 1.5 blocks
        // 1.0, at 10 blocks 3.5.
        double stickSpeed = Mth.clamp(distance / 2.0, STICK_MIN_SPEED, STICK_MAX_SPEED);
        // The ray hits only block colliders and ignores water, so water alone never forces
        // pathfinding.
        boolean reachable = level().clip(new ClipContext(position(), spot,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
        if (reachable) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(spot.x, spot.y, spot.z, stickSpeed);
        } else {
            getNavigation().moveTo(spot.x, spot.y, spot.z, stickSpeed);
        }
    }

    /** Takes the swim slowdown off the bubbled player when the axolotl goes away. */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // The slowdown is transient and would otherwise stay on the player after the axolotl is
        // gone. Only the server manages it.
        if (!level().isClientSide() && level().getEntity(entityData.get(DATA_BUBBLE_PLAYER)) instanceof Player player) {
            setSwimSlowdown(player, false);
        }
        super.remove(reason);
    }

    private static void setSwimSlowdown(Player player, boolean on) {
        AttributeInstance swim = player.getAttribute(NeoForgeMod.SWIM_SPEED);
        // Does nothing without the attribute or when already in the wanted state, so the modifier
        // is never added twice.
        if (swim == null || swim.hasModifier(SWIM_SLOWDOWN_ID) == on) return;
        if (on) {
            swim.addTransientModifier(SWIM_SLOWDOWN);
        } else {
            swim.removeModifier(SWIM_SLOWDOWN_ID);
        }
    }

    /** True when the player's eyes are below the surface of water. */
    public static boolean headUnderwater(Player player) {
        Vec3 eye = player.getEyePosition();
        BlockPos pos = BlockPos.containing(eye);
        FluidState fluid = player.level().getFluidState(pos);
        // The surface sits at the block's y plus the fluid height. In a source block at y 62 with
        // height about 0.89, eyes below 62.89 count.
        return fluid.is(FluidTags.WATER) && eye.y < pos.getY() + fluid.getHeight(player.level(), pos);
    }
}
