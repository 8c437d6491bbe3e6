// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Holds a mob's AI parts, its target, its home and its save flags; each server tick, aiStep runs
 * serverAiStep before LivingEntity's movement. Several bodies here are empty, or store values that
 * nothing reads, unlike the game, which picks up items, drops equipment and finds paths with them.
 */
public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    @Nullable
    private LivingEntity target;
    private boolean persistenceRequired;
    /** Whether it has no AI, synced to the client's copy as the game's mob flags are. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Boolean> DATA_NO_AI =
            net.minecraft.network.syncher.SynchedEntityData.defineId(Mob.class, net.minecraft.network.syncher.EntityDataSerializers.BOOLEAN);
    private boolean canPickUpLoot;
    @Nullable
    private Entity leashHolder;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();
    private final Map<EquipmentSlot, Float> dropChances = new HashMap<>();

    /** Hits the target with its attack damage. */
    public boolean doHurtTarget(net.minecraft.server.level.ServerLevel level, Entity target) {
        // Unlike the game, this only deals the damage: there is no knockback, enchantment effect
        // or fire.
        return target.hurtServer(level, damageSources().mobAttack(this),
                (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NO_AI, false);
    }

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = createNavigation(level);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public int getMaxHeadYRot() {
        return 10;
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public void setPathfindingMalus(PathType type, float malus) {
        pathfindingMalus.put(type, malus);
    }

    // ---- ai ----

    @Override
    public void aiStep() {
        if (!isNoAi() && level() instanceof ServerLevel server) serverAiStep(server);
        super.aiStep();
    }

    protected void serverAiStep(ServerLevel level) {
        // Ticking the brain and walking to its walk target are this stub's own steps; in the game,
        // Mob's AI step ticks no brain, and a brain behaviour does the walking.
        brain.tick();
        // Walks to the walk target it remembers, and forgets it once close enough.
        brain.getMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET).ifPresent(target -> {
            net.minecraft.world.phys.Vec3 to = target.getTarget().currentPosition();
            if (position().distanceTo(to) <= Math.max(target.getCloseEnoughDist(), 0.5)) {
                brain.eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
                navigation.stop();
            } else {
                navigation.moveTo(to.x, to.y, to.z, target.getSpeedModifier());
            }
        });
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(level);
        moveControl.tick();
        lookControl.tick();
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public boolean isNoAi() {
        return entityData.get(DATA_NO_AI);
    }

    public void setNoAi(boolean noAi) {
        entityData.set(DATA_NO_AI, noAi);
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        // NeoForge posts the change first; a cancelled change keeps the old target.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent(this, target)).isCanceled()) return;
        this.target = target;
    }

    // ---- interaction ----

    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!isAlive()) return InteractionResult.PASS;
        // A name tag names any mob before the mob's own answer to a click.
        net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
        // Only a name tag is handled before mobInteract; the game also checks leads and spawn eggs
        // first.
        if (held.is(net.minecraft.world.item.Items.NAME_TAG)) {
            InteractionResult named = held.getItem().interactLivingEntity(held, player, this, hand);
            if (named.consumesAction()) return named;
        }
        return mobInteract(player, hand);
    }

    /** The same interaction, with the spot on the mob that was clicked. */
    public InteractionResult interact(Player player, InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        return interact(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Nullable
    protected SoundEvent getAmbientSound() {
        return null;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return canPickUpLoot;
    }

    /**
     * The body is empty, so no item is ever picked up; the game equips or stores it.
     */
    protected void pickUpItem(ServerLevel level, ItemEntity itemEntity) {
    }

    protected void dropEquipment(ServerLevel level) {
    }

    /** The chance an equipment slot drops on death; above 1 it always drops, undamaged. */
    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    // ---- persistence and leash ----

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    public boolean canBeLeashed() {
        return true;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public void setLeashedTo(Entity holder, boolean broadcast) {
        // The broadcast flag is ignored and no leash packet is sent, unlike the game.
        leashHolder = holder;
    }

    public void dropLeash() {
        leashHolder = null;
    }

    // ---- home ----

    public boolean isWithinHome() {
        return isWithinHome(blockPosition());
    }

    public boolean isWithinHome(BlockPos pos) {
        return homeRadius == -1 || homePosition.distSqr(pos) < (double) (homeRadius * homeRadius);
    }

    public void setHomeTo(BlockPos pos, int radius) {
        homePosition = pos;
        homeRadius = radius;
    }

    public BlockPos getHomePosition() {
        return homePosition;
    }

    public int getHomeRadius() {
        return homeRadius;
    }

    public void clearHome() {
        homeRadius = -1;
    }

    public boolean hasHome() {
        return homeRadius != -1;
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        if (isNoAi()) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        setNoAi(input.getBooleanOr("NoAI", false));
    }

    /** Finishes a fresh spawn (equipment, variant); here nothing more is set up. */
    @Nullable
    public SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, EntitySpawnReason spawnReason,
            @Nullable SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }
}
