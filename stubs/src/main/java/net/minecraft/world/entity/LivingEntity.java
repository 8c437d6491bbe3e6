// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity implements ContainerUser, ItemOwner {
    private final net.minecraft.world.damagesource.CombatTracker combatTracker =
            new net.minecraft.world.damagesource.CombatTracker(this);

    public net.minecraft.world.damagesource.CombatTracker getCombatTracker() {
        return combatTracker;
    }

    /** A living entity opens containers as itself. */
    @Override
    public LivingEntity getLivingEntity() {
        return this;
    }

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held when the tick last looked, whose attribute modifiers are on. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    protected Brain<?> brain = new Brain<>();
    private float health;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int invulnerableTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected boolean dead;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public boolean swinging;
    public int swingTime;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    @Nullable
    private InteractionHand usedHand;
    @Nullable
    private BlockPos sleepingPos;
    @Nullable
    private LivingEntity lastHurtByMob;
    @Nullable
    private Player lastHurtByPlayer;
    private float speed;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS);
    }

    // ---- attributes ----

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> {
            AttributeSupplier supplier = getType() == null ? null : DefaultAttributes.getSupplier(getType());
            return new AttributeInstance(a, supplier == null ? a.value().getDefaultValue() : supplier.getBaseValue(a));
        });
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public int getArmorValue() {
        return Mth.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getSpeed() {
        return speed;
    }

    // ---- health ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Mth.clamp(health, 0.0F, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    /**
     * Takes damage. On the server NeoForge's LivingIncomingDamageEvent comes first (a cancel
     * drops the hit, a listener may change the amount), and LivingDamageEvent.Post tells how much
     * health it took; at no health left it dies.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                || isDeadOrDying()) return false;
        boolean server = !level().isClientSide();
        if (server) {
            var incoming = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent(this, source, amount));
            if (incoming.isCanceled()) return false;
            amount = incoming.getAmount();
        }
        if (source.getEntity() instanceof Player player) lastHurtByPlayer = player;
        if (source.getEntity() instanceof LivingEntity living) lastHurtByMob = living;
        hurtTime = hurtDuration = 10;
        float before = getHealth();
        setHealth(before - amount);
        if (server) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post(this, source, before - getHealth()));
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    /**
     * A landing after a fall: NeoForge's LivingFallEvent comes first (a cancel takes no damage, a
     * listener may change the distance or the multiplier); the first 3 blocks are free, and each
     * block past them costs one point times the multiplier, rounded up. The event is posted on
     * both sides; the damage is the server's.
     */
    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, fallDistance, multiplier));
        if (event.isCanceled()) return false;
        int damage = (int) Math.ceil((event.getDistance() - 3.0) * event.getDamageMultiplier());
        if (damage <= 0) return false;
        if (!level().isClientSide()) hurt(source, damage);
        return true;
    }

    /** Below the world's floor a living thing isn't gone at once: the void hurts it 4 points a tick. */
    @Override
    protected void onBelowWorld() {
        hurt(damageSources().source(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD), 4.0F);
    }

    /** Killed (the kill command): a hurt of all its health, so it dies as from any hurt. */
    @Override
    public void kill(net.minecraft.server.level.ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Dies, unless a LivingDeathEvent listener cancels the death (on the server). */
    public void die(DamageSource source) {
        if (!level().isClientSide() && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel server) dropAllDeathLoot(server, source);
        // A kill a player had a hand in leaves the mob's experience behind.
        if (level() instanceof net.minecraft.server.level.ServerLevel server && lastHurtByPlayer != null) {
            ExperienceOrb.award(server, position(), getBaseExperienceReward());
        }
    }

    /** Drops what its kind's loot table (data/<ns>/loot_table/entities/<kind>.json) rolls, where it died. */
    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) {
        var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                EntityType.getKey(getType()).withPrefix("entities/"));
        var params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        for (ItemStack stack : level.getServer().reloadableRegistries().getLootTable(key).getRandomItems(params)) {
            spawnAtLocation(level, stack);
        }
    }

    /** The experience it leaves when killed by a player; none unless a kind says more. */
    protected int getBaseExperienceReward() {
        return 0;
    }

    public void setInvulnerableTime(int ticks) {
        invulnerableTime = ticks;
    }

    public boolean isBaby() {
        return false;
    }

    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public void setLastHurtByPlayer(@Nullable Player player, int memoryTime) {
        lastHurtByPlayer = player;
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, @Nullable Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    protected void tickEffects() {
        activeEffects.values().removeIf(e -> !e.tick());
    }

    // ---- equipment and hands ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swing(hand, net.minecraft.world.item.component.SwingAnimation.DEFAULT, updateSelf);
    }

    /** A swing with the given animation; the stand-in draws nothing, so it is a plain swing. */
    public void swing(InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean updateSelf) {
        swinging = true;
        swingTime = 0;
        swingingArm = hand;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            usedHand = hand;
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        usedHand = null;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        stopUsingItem();
    }

    /**
     * Each tick while using: the use ends when the used hand no longer holds that item, and when its ticks left
     * have counted down to 0 (no item here does anything on finishing).
     */
    private void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(getUsedItemHand());
        if (!ItemStack.isSameItem(held, useItem) || --useItemRemaining <= 0) {
            stopUsingItem();
        } else {
            useItem = held;
        }
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    // ---- rotation and movement ----

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /** Pushes the entities it touches. */
    protected void pushEntities() {
        for (Entity other : level().getEntities(this, getBoundingBox(), Entity::isPushable)) doPush(other);
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    /** Updates the walk animation from how far it moved this tick. */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo;
        double dy = includeHeight ? getY() - yo : 0.0;
        double dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0F, 1.0F), 0.4F, 1.0F);
    }

    /** How deep in a fluid it may be and still jump out. */
    public double getFluidJumpThreshold() {
        return getEyeHeight() < 0.4 ? 0.0 : 0.4;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isFallFlying() {
        return false;
    }

    public void travel(Vec3 travelVector) {
        move(MoverType.SELF, getDeltaMovement());
    }

    public void aiStep() {
        if (!isNoGravity() && !onGround()) setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        travel(new Vec3(xxa, yya, zza));
        setDeltaMovement(getDeltaMovement().scale(0.91));
    }

    /** How fast it falls, per tick. */
    protected double getGravity() {
        return 0.08;
    }

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        // Twenty ticks after dying the body is gone (a player waits for its respawn instead).
        if (isDeadOrDying() && ++deathTime >= 20 && !level().isClientSide() && !(this instanceof Player)) remove(RemovalReason.KILLED);
        tickEffects();
        updatingUsingItem();
        detectEquipmentUpdates();
        aiStep();
    }

    /**
     * As the game does each tick: a piece put on or taken off since the last look adds or drops
     * the attribute modifiers it gives, a worn piece (a helmet's armour, say) only in its own slot.
     */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            for (var entry : wornModifiers(last, slot)) getAttribute(entry.attribute()).removeModifier(entry.modifier().id());
            for (var entry : wornModifiers(now, slot)) {
                getAttribute(entry.attribute()).removeModifier(entry.modifier().id());
                getAttribute(entry.attribute()).addTransientModifier(entry.modifier());
            }
            lastEquipment.put(slot, now.copy());
        }
    }

    private static java.util.List<net.minecraft.world.item.component.ItemAttributeModifiers.Entry> wornModifiers(ItemStack stack, EquipmentSlot slot) {
        net.minecraft.world.item.equipment.Equippable worn = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
        return worn != null && worn.slot() == slot ? stack.getAttributeModifiers().modifiers() : java.util.List.of();
    }

    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    // ---- sleeping ----

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        sleepingPos = pos;
    }

    public void clearSleepingPos() {
        sleepingPos = null;
    }

    /** Lies down in the bed at pos, as the game does: on it, and the bed occupied. */
    public void startSleeping(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState bed = level().getBlockState(pos);
        if (bed.getBlock() instanceof net.minecraft.world.level.block.BedBlock && !level().isClientSide()) {
            level().setBlock(pos, bed.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, true), 3);
        }
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        setSleepingPos(pos);
        setPose(Pose.SLEEPING);
    }

    /** Gets up: the bed slept in is no longer occupied. */
    public void stopSleeping() {
        if (sleepingPos != null && !level().isClientSide()) {
            net.minecraft.world.level.block.state.BlockState bed = level().getBlockState(sleepingPos);
            if (bed.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
                level().setBlock(sleepingPos, bed.setValue(net.minecraft.world.level.block.BedBlock.OCCUPIED, false), 3);
            }
        }
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    // ---- brain ----

    public Brain<?> getBrain() {
        return brain;
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", getHealth());
        output.putInt("HurtTime", hurtTime);
        output.putInt("DeathTime", deathTime);
        ValueOutput worn = output.child("equipment");
        for (Map.Entry<EquipmentSlot, ItemStack> entry : equipment.entrySet()) {
            if (!entry.getValue().isEmpty()) worn.store(entry.getKey().getName(), ItemStack.CODEC, entry.getValue());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        hurtTime = input.getIntOr("HurtTime", 0);
        deathTime = input.getIntOr("DeathTime", 0);
        ValueInput worn = input.childOrEmpty("equipment");
        equipment.clear();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            worn.read(slot.getName(), ItemStack.CODEC).ifPresent(stack -> equipment.put(slot, stack));
        }
    }
}
