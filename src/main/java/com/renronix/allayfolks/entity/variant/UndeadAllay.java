package com.renronix.allayfolks.entity.variant;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.renronix.allayfolks.client.FinishedTriggers;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayAnimController;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayShots;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.entity.job.AllayJob;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The undead allay variant.
 *
 * Fed wither skeleton skulls, it absorbs up to three wither heads, each through a transformation that swaps its
 * skin to {@code undead_wither1..3} at the transformation's climax. The third skull starts a longer final rite.
 *
 * It fights the foes of its power player with a sword, a bow, or (in its final form) wither skulls, and grants
 * the Last Stand skill.
 */
public class UndeadAllay extends AbstractModAllay {
    /** NBT key for the number of absorbed wither heads (0..3). */
    public static final String HEADS_TAG = "WitherHeads";
    /**
     * Feeding stops at this many heads, and reaching it starts the final rite and switches the
     * fight to the final-form rules.
     */
    public static final int MAX_HEADS = 3;
    /** Length of a normal transformation, in ticks. */
    public static final int TRANSFORM_TICKS = 60;
    /** Ticks the skull stays shown in hand at the start of a transformation. */
    private static final int SKULL_SHOWN_TICKS = 22;
    /** Tick of a normal transformation at which the form changes. */
    private static final int CLIMAX_TICKS = 40;
    /** Length of the final transformation, in ticks. */
    public static final int FINAL_TRANSFORM_TICKS = 120;
    /**
     * Tick of the final transformation at which the form changes.
     */
    private static final int FINAL_CLIMAX_TICKS = 70;
    /** Tick of the extra growl during the final transformation. */
    private static final int FINAL_GROWL_TICKS = 46;

    private static final RawAnimation WITHER_ABSORB = RawAnimation.begin().thenPlay("wither_absorb");
    private static final RawAnimation WITHER_ASCEND = RawAnimation.begin().thenPlay("wither_ascend");
    private static final RawAnimation SIDE_HEADS = RawAnimation.begin().thenLoop("side_heads");
    private static final ItemStack SKULL = new ItemStack(Items.WITHER_SKELETON_SKULL);

    /** Combat animations. */
    private static final RawAnimation SWORD_READY = RawAnimation.begin().thenLoop("sword_ready");
    private static final RawAnimation SWING = RawAnimation.begin().thenPlay("sword_swing");
    private static final RawAnimation BOW_AIM = RawAnimation.begin().thenLoop("bow_aim");
    private static final RawAnimation BOW_SHOOT = RawAnimation.begin().thenPlay("bow_shoot");
    /** Played on the "movement" controller when a skull is fired. */
    private static final RawAnimation SKULL_SHOOT = RawAnimation.begin().thenPlay("skull_shoot");

    /** Combat stance, recomputed every server tick while fighting. */
    private static final int WEAPON_NONE = 0;
    private static final int WEAPON_BOW = 1;
    private static final int WEAPON_SWORD = 2;

    /** Fight tuning. Fight state is server-side and not saved. */
    private static final int FIGHT_TICKS = 200;
    /**
     * Measured from the foe to the power player.
     */
    private static final double FIGHT_RANGE = 24.0;
    private static final double MELEE_REACH = 2.2;
    /** Skulls are only fired at foes farther away than this. */
    private static final double SKULL_MIN_DISTANCE = 4.0;
    private static final int ARROW_TICKS = 30;
    private static final int SWING_TICKS = 20;
    private static final int SKULL_TICKS = 40;
    /** Delay from the start of a swing to the hit. */
    public static final int SWING_HIT_TICKS = 6;
    /** Damage of the allay's arrows. */
    public static final double ARROW_DAMAGE = 1.0;
    /**
     * Extra sword damage with two or more heads.
     */
    public static final float WITHER_SWORD_BONUS = 2.0f;

    /**
     * Synced so clients can derive the skin and form from it.
     */
    private static final EntityDataAccessor<Integer> DATA_WITHER_HEADS = SynchedEntityData.defineId(UndeadAllay.class,
            EntityDataSerializers.INT);

    /** Remaining ticks of the running transformation; 0 when not transforming. */
    private static final EntityDataAccessor<Integer> DATA_TRANSFORMING = SynchedEntityData.defineId(UndeadAllay.class,
            EntityDataSerializers.INT);

    /** Current combat stance (one of the WEAPON_ values), set by the server. */
    private static final EntityDataAccessor<Integer> DATA_WEAPON = SynchedEntityData.defineId(UndeadAllay.class,
            EntityDataSerializers.INT);

    /** A single-item copy of the weapon used for that stance, shown in hand. */
    private static final EntityDataAccessor<ItemStack> DATA_WEAPON_ITEM = SynchedEntityData.defineId(UndeadAllay.class,
            EntityDataSerializers.ITEM_STACK);

    @Nullable private Mob foe;
    /**
     * Fight ticks left before the fight lapses.
     */
    private int foeTicks;
    private int attackCooldown;
    /**
     * Ticks until a pending sword hit lands; 0 when none is pending.
     */
    private int swingHitIn;

    /** The player who fed the last skull: looked at during the transformation and told of the final form. */
    @Nullable private UUID skullGiver;

    /** "Last Stand" cooldown in ticks after it fires. 0 = ready again. */
    public static final int STAND_REST = 24000;
    /**
     * Ticks left until Last Stand can fire again; saved and clamped on load.
     */
    private int standRest;

    public UndeadAllay(EntityType<? extends Allay> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHER_HEADS, 0);
        builder.define(DATA_TRANSFORMING, 0);
        builder.define(DATA_WEAPON, WEAPON_NONE);
        builder.define(DATA_WEAPON_ITEM, ItemStack.EMPTY);
    }

    @Override
    public String getVariantId() {
        return "undead";
    }

    @Override
    public String getSkinId() {
        // Follows the shown wither form, so the skin changes at the transformation's climax.
        int w = getWitherForm();
        // Example: form 2 gives "undead_wither2".
        return w <= 0 ? "undead" : "undead_wither" + w;
    }

    /** Absorbed wither heads (0..3). */
    public int getWitherHeads() {
        return entityData.get(DATA_WITHER_HEADS);
    }

    private int transformingTicks() {
        return entityData.get(DATA_TRANSFORMING);
    }

    /** Whether the current transformation is the one to the final form (all heads absorbed). */
    private boolean isFinalTransform() {
        return getWitherHeads() >= MAX_HEADS;
    }

    private int transformElapsed() {
        // Depends on the head count, so the heads must be raised before the transform ticks are
        // set. Example: right after the third skull, 120 - 120 = 0; one server tick later, 120 -
        // 119 = 1.
        return (isFinalTransform() ? FINAL_TRANSFORM_TICKS : TRANSFORM_TICKS) - transformingTicks();
    }

    private int climaxTicks() {
        return isFinalTransform() ? FINAL_CLIMAX_TICKS : CLIMAX_TICKS;
    }

    /**
     * The wither form to show. During a transformation the previous form keeps showing until the climax, so the
     * form changes with the burst.
     */
    public int getWitherForm() {
        int heads = getWitherHeads();
        // Heads are counted up when the skull is fed, so until the climax the form is one less:
        // with the second skull fed, elapsed 10 shows form 1, and from elapsed 40 on it shows form
        // 2.
        return (isTransforming() && transformElapsed() < climaxTicks()) ? heads - 1 : heads;
    }

    @Override
    public boolean isTransforming() {
        return transformingTicks() > 0;
    }

    /**
     * The skull at the start of a transformation, nothing for the rest of it; otherwise the synced weapon item
     * while a weapon stance is held.
     */
    @Override
    public ItemStack getPresentedItem() {
        // The skull shows for elapsed 0..21, then nothing until the transformation ends.
        if (isTransforming()) return transformElapsed() < SKULL_SHOWN_TICKS ? SKULL : ItemStack.EMPTY;
        return entityData.get(DATA_WEAPON) != WEAPON_NONE ? entityData.get(DATA_WEAPON_ITEM) : ItemStack.EMPTY;
    }

    @Override
    public List<AllayBoons.Boon> getBoons() {
        return List.of(AllayBoons.Boon.GRAVE_GUARD, AllayBoons.Boon.LAST_STAND);
    }

    @Override
    public AllaySkill getSkill() {
        return AllaySkill.LAST_STAND;
    }

    /**
     * "Last Stand": if an undead allay powered by this player is within 16 blocks and not resting, the player is
     * left at one health point, put out and briefly immune to damage, and that allay starts its rest.
     *
     * @return true if the ward fired
     */
    public static boolean lastStand(net.minecraft.world.entity.player.Player player) {
        // Only the first matching allay fires; it returns at once, so the others keep their rest
        // untouched.
        for (UndeadAllay undead : player.level().getEntitiesOfClass(UndeadAllay.class,
                player.getBoundingBox().inflate(16),
                ally -> ally.getPowerPlayer() == player && ally.standRest == 0)) {
            undead.standRest = STAND_REST;
            player.setHealth(1.0f);
            player.clearFire();
            player.damageCooldownTime = 60; // brief immunity to further hits
            if (player.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL,
                        player.getX(), player.getY() + 1, player.getZ(), 40, 0.5, 0.8, 0.5, 0.05);
                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                        player.getX(), player.getY() + 1, player.getZ(), 12, 0.4, 0.6, 0.4, 0.03);
                sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                        net.minecraft.sounds.SoundEvents.TOTEM_USE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.6f);
            }
            undead.showSkillGauge();
            com.renronix.allayfolks.event.ActionBar.say(player, undead, net.minecraft.network.chat.Component.translatable("speech.allayfolks.last_stand"));
            undead.report(net.minecraft.network.chat.Component.translatable("speech.allayfolks.last_stand"));
            return true;
        }
        return false;
    }

    @Override
    protected void tickPower(net.minecraft.world.entity.player.Player player) {
        AllayBoons.give(player, AllayBoons.Boon.GRAVE_GUARD);
    }

    /** The mob this allay is fighting, if any. */
    @Nullable
    public Mob getFoe() {
        return foe;
    }

    /**
     * Sets the foe of every undead allay within 16 blocks that is powered by this player and able to fight, and
     * refreshes their fight timer. Server side only; allays are never made foes.
     */
    public static void provoke(net.minecraft.world.entity.player.Player player, Mob foe) {
        // Provocation is server only, and an allay is never taken as a foe, so allays never turn
        // on one another.
        if (player.level().isClientSide() || foe instanceof AbstractModAllay) return;
        for (UndeadAllay undead : player.level().getEntitiesOfClass(UndeadAllay.class,
                player.getBoundingBox().inflate(16),
                ally -> ally.getPowerPlayer() == player && ally.canFight())) {
            // The growl plays only when the foe changes; provoking the same foe again just renews
            // the timer.
            if (undead.foe != foe) {
                undead.foe = foe;
                undead.playSound(SoundEvents.WITHER_SKELETON_AMBIENT, 0.5f, 1.6f);
            }
            undead.foeTicks = FIGHT_TICKS; // refreshed with every provocation
        }
    }

    @Override
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {
        super.customServerAiStep(level);
        tickFight();
        if (standRest > 0) standRest--;
        // Gauge fill is the ready fraction, and the seconds are rounded up: 21 ticks left show 2
        // seconds, 20 show 1, 0 shows 0.
        setSkillGauge(1 - standRest / (float) STAND_REST, standRest > 0, (standRest + 19) / 20);
    }

    /** Turns body and head toward the foe. */
    private void faceFoe(Mob foe) {
        double dx = foe.getX() - getX();
        double dz = foe.getZ() - getZ();
        // Skips turning when within 0.01 blocks horizontally, where atan2 gives no useful
        // direction.
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Radians to degrees, minus 90 because Minecraft yaw 0 faces +Z while atan2 measures from
        // +X.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90;
        setYRot(yaw);
        setYBodyRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public boolean isFighting() {
        return foe != null;
    }

    /** In sword stance and not transforming. */
    public boolean isWieldingSword() {
        return entityData.get(DATA_WEAPON) == WEAPON_SWORD && !isTransforming();
    }

    private void endFight() {
        swingHitIn = 0;
        // The cooldown and fight timer are left as they are; a new provocation resets the timer.
        foe = null;
        entityData.set(DATA_WEAPON, WEAPON_NONE);
    }

    // ── the fight ──────────────────────────────────────────────────────────────────────────────

    private static boolean isSword(ItemStack stack) {
        return stack.is(ItemTags.SWORDS);
    }

    private static boolean isBow(ItemStack stack) {
        // Crossbows count as bows too.
        return stack.getItem() instanceof BowItem || stack.getItem() instanceof CrossbowItem;
    }

    /** The first wanted item that is not worn out: the main hand first, then the backpack. */
    private ItemStack weapon(Predicate<ItemStack> wanted) {
        // Worn-out items are skipped, so a weapon wearing out mid-fight moves the stance to the
        // next usable one or ends the fight.
        Predicate<ItemStack> usable = wanted.and(stack -> !AllayJob.isWornOut(stack));
        ItemStack held = getItemInHand(InteractionHand.MAIN_HAND);
        if (usable.test(held)) return held;
        SimpleContainer pack = getBackpack();
        for (int i = 0; i < pack.getContainerSize(); i++) {
            if (usable.test(pack.getItem(i))) return pack.getItem(i);
        }
        return ItemStack.EMPTY;
    }

    /** A usable sword, unless a bow is held in the main hand before the final form. */
    private ItemStack sword() {
        // A bow held in the main hand wins over a sword in the backpack, but only before the final
        // form.
        if (getWitherHeads() < MAX_HEADS && isBow(getItemInHand(InteractionHand.MAIN_HAND))) return ItemStack.EMPTY;
        return weapon(UndeadAllay::isSword);
    }

    /** A usable bow, only before the final form and when there is no sword. */
    private ItemStack bow() {
        // bow() calls sword() and canFight() calls both, so a held bow with no sword elsewhere
        // still yields bow stance.
        return getWitherHeads() < MAX_HEADS && sword().isEmpty() ? weapon(UndeadAllay::isBow) : ItemStack.EMPTY;
    }

    /** The final form can always fight (skulls); otherwise a sword or a bow is needed. */
    public boolean canFight() {
        return getWitherHeads() >= MAX_HEADS || !sword().isEmpty() || !bow().isEmpty();
    }

    private void hold(int stance, ItemStack item) {
        entityData.set(DATA_WEAPON, stance);
        // Count is not compared, so the synced copy is replaced only when the item or its
        // components change, such as durability after wear.
        if (!ItemStack.isSameItemSameComponents(entityData.get(DATA_WEAPON_ITEM), item)) {
            entityData.set(DATA_WEAPON_ITEM, item.copyWithCount(1));
        }
    }

    /**
     * One fight tick: end the fight once it lapses, pick the stance, close in and attack.
     */
    private void tickFight() {
        Player player = getPowerPlayer();
        Mob foe = this.foe;
        if (foe == null) return;
        // Short-circuiting makes --foeTicks run only when every other check passes, so the
        // 200-tick timer counts once per tick and lapses 10 seconds after the last provocation.
        // The range is measured from the foe to the player, not to this allay.
        if (player == null || !foe.isAlive() || foe.isRemoved() || foe.level() != level()
                || isTransforming() || foe.distanceTo(player) > FIGHT_RANGE
                || --foeTicks <= 0) {
            endFight();
            return;
        }
        // Checked after the lapse tests so a lost or worn-out weapon also ends the fight and
        // clears the stance.
        if (!canFight()) {
            endFight();
            return;
        }

        int wither = getWitherHeads();
        boolean allIn = wither >= MAX_HEADS;
        ItemStack blade = sword();
        ItemStack bow = bow();
        double dist = distanceTo(foe);
        // Sword, except in the final form when the foe is farther than 5 blocks; then the bow, else skulls.
        boolean closeEnough = !blade.isEmpty() && (!allIn || dist <= 5.0);
        if (closeEnough) hold(WEAPON_SWORD, blade);
        else if (!bow.isEmpty()) hold(WEAPON_BOW, bow);
        else hold(WEAPON_NONE, ItemStack.EMPTY);
        getLookControl().setLookAt(foe, 30f, 30f);

        if (attackCooldown > 0) attackCooldown--;
        // The wind-up hit lands SWING_HIT_TICKS after swing(). The extra 1.0 of reach (3.2 in all)
        // lets it land on a foe that stepped back, and it uses the sword chosen this tick.
        if (swingHitIn > 0 && --swingHitIn == 0) {
            // The hit lands after the wind-up, if the foe is still within reach.
            if (distanceTo(foe) <= MELEE_REACH + 1.0 && !blade.isEmpty()) landSwing(player, foe, wither, blade);
        }

        boolean sees = hasLineOfSight(foe);
        // Close up for the sword, keep some distance otherwise.
        if (!isPerched()) closeIn(foe, closeEnough ? 1.0 : 5.0);

        // Every attack needs line of sight and a spent cooldown. Arrows fly under 16 blocks,
        // skulls only between 4 and 20, and swings only within 2.2 when not perched.
        if (attackCooldown <= 0 && sees) {
            if (closeEnough) {
                if (dist <= MELEE_REACH && !isPerched()) swing(player, foe, wither);
            } else if (!bow.isEmpty()) {
                if (dist < 16.0) shootArrow(player, foe, bow);
            } else if (allIn && dist > SKULL_MIN_DISTANCE && dist < 20.0) {
                shootSkull(player, foe);
            }
        }
    }

    /** Moves to a spot {@code preferredDistance} from the foe on this allay's side of it. */
    private void closeIn(Mob foe, double preferredDistance) {
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Horizontal offset from the foe. If the two stand on the same spot, +X is used so
        // normalize() is not handed a zero vector.
        Vec3 out = position().subtract(foe.position()).multiply(1, 0, 1);
        out = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
        // The spot is raised to 60% of the foe's height and lies preferredDistance blocks out on
        // this allay's side.
        Vec3 aim = foe.position().add(0, foe.getBbHeight() * 0.6, 0).add(out.scale(preferredDistance));
        // Within about 0.63 blocks (0.4 squared) the allay stops rather than jitter around the
        // spot.
        if (position().distanceToSqr(aim) < 0.4) {
            getNavigation().stop();
            return;
        }
        // A clip that misses means no block collider lies between here and the spot; fluids are
        // ignored.
        boolean streetClear = level().clip(new ClipContext(position(), aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
        // A clear line is flown directly; otherwise the navigation finds a path.
        if (streetClear) {
            getNavigation().stop();
            getMoveControl().setWantedPosition(aim.x, aim.y, aim.z, 1.6);
        } else getNavigation().moveTo(aim.x, aim.y, aim.z, 1.6);
    }

    private Vec3 hands() {
        return position().add(0, getBbHeight() * 0.55, 0);
    }

    /** Fires an arrow at the target and wears the bow. */
    private void shootArrow(Player player, Mob target, ItemStack bow) {
        Vec3 muzzle = hands();
        AllayShots.Shot shaft = new AllayShots.Shot(level(), player, muzzle, ARROW_DAMAGE);
        double dx = target.getX() - muzzle.x;
        double dy = target.getY(0.33) - muzzle.y;
        double dz = target.getZ() - muzzle.z;
        // Aims above the target by 20% of the horizontal distance to offset arrow drop: at 10
        // blocks, 2 blocks higher. Speed 1.6, spread 2.0.
        shaft.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6f, 2.0f);
        level().addFreshEntity(shaft);
        triggerAnim("bow", "bow_shoot");
        playSound(SoundEvents.SKELETON_SHOOT, 0.8f, 1.3f + random.nextFloat() * 0.2f);
        attackCooldown = ARROW_TICKS;
        if (level() instanceof ServerLevel sl) AllayJob.wear(sl, this, bow);
    }

    /**
     * Starts the swing animation; the hit lands {@link #SWING_HIT_TICKS} later (see {@link #landSwing}).
     */
    private void swing(Player player, Mob target, int wither) {
        triggerAnim("sword", "sword_swing");
        swingHitIn = SWING_HIT_TICKS;
        attackCooldown = SWING_TICKS;
    }

    /** Deals the sword hit, credited to the player; with two or more heads it adds damage and withers. */
    private void landSwing(Player player, Mob target, int wither, ItemStack blade) {
        boolean bound = wither >= 2;
        DamageSource source = damageSources().source(DamageTypes.MOB_ATTACK, player, this);
        // Credits the player with the hurt for 100 ticks, so a kill counts as the player's.
        target.setLastHurtByPlayer(player, 100);
        // Example: a sword with +5 flat attack damage gives base 6, which enchantments may change,
        // and then 2 is added with two or more heads.
        float damage = swordDamage(blade, target, source) + (bound ? WITHER_SWORD_BONUS : 0f);
        target.hurt(source, damage);
        if (level() instanceof ServerLevel sl) AllayJob.wear(sl, this, blade);
        if (bound) target.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0), player); // 4 seconds
        playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, 1.4f);
        if (level() instanceof ServerLevel sl) {
            Vec3 chest = target.position().add(0, target.getBbHeight() * 0.6, 0);
            sl.sendParticles(ParticleTypes.SWEEP_ATTACK, chest.x, chest.y, chest.z, 1, 0, 0, 0, 0);
            if (bound) {
                sl.sendParticles(ParticleTypes.SOUL, chest.x, chest.y, chest.z, 4, 0.2, 0.2, 0.2, 0.02);
                sl.sendParticles(ParticleTypes.SMOKE, chest.x, chest.y, chest.z, 6, 0.2, 0.2, 0.2, 0.01);
            }
        }
    }

    /** 1 plus the sword's flat attack damage modifiers, then modified by its enchantments on the server. */
    public float swordDamage(ItemStack blade, Entity target, DamageSource source) {
        double flatDamage = 0.0D;
        for (ItemAttributeModifiers.Entry entry : blade.getAttributeModifiers().modifiers()) {
            // Only ADD_VALUE attack damage modifiers are summed; multiplying modifiers are
            // ignored.
            if (entry.attribute().equals(Attributes.ATTACK_DAMAGE)
                    && entry.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                flatDamage += entry.modifier().amount();
            }
        }
        float base = (float) (1.0D + flatDamage);
        // On the client the enchantment step is skipped and the bare base is returned.
        return level() instanceof ServerLevel sl ? EnchantmentHelper.modifyDamage(sl, blade, target, source, base) : base;
    }

    /** Fires a wither skull at the target. */
    private void shootSkull(Player player, Mob target) {
        Vec3 muzzle = hands().add(0, 0.2, 0);
        Vec3 dir = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(muzzle).normalize();
        level().addFreshEntity(new AllayShots.Skull(level(), player, muzzle, dir));
        triggerAnim("movement", "skull_shoot");
        playSound(SoundEvents.WITHER_SHOOT, 0.5f, 1.4f);
        attackCooldown = SKULL_TICKS;
    }

    @Override
    @Nullable
    protected net.minecraft.world.InteractionResult interactVariant(Player player, ItemStack stack) {
        if (stack.is(Items.WITHER_SKELETON_SKULL) && (!isTame() || mayManage(player))) {
            // A skull cannot be fed while a transformation is running.
            if (isTransforming()) return net.minecraft.world.InteractionResult.FAIL;
            // Returns null, just as for any other item, once all heads are in.
            if (getWitherHeads() >= MAX_HEADS) return null; // all heads already absorbed
            // The client only reports success; the server consumes the skull and changes state.
            if (level().isClientSide()) return net.minecraft.world.InteractionResult.SUCCESS;
            stack.consume(1, player);
            // Must come before isFinalTransform() and the tick count below; in the other order the
            // third skull would start a normal 60-tick transformation.
            entityData.set(DATA_WITHER_HEADS, getWitherHeads() + 1);
            boolean finalForm = isFinalTransform();
            entityData.set(DATA_TRANSFORMING, finalForm ? FINAL_TRANSFORM_TICKS : TRANSFORM_TICKS);
            skullGiver = player.getUUID();
            triggerAnim("movement", finalForm ? "wither_ascend" : "wither_absorb");
            playSound(SoundEvents.WITHER_SKELETON_AMBIENT, 1f, 1.3f);
            return net.minecraft.world.InteractionResult.CONSUME;
        }
        return null;
    }

    /** Also tempted by wither skeleton skulls. */
    @Override
    protected boolean isTemptedBy(ItemStack stack) {
        return super.isTemptedBy(stack) || stack.is(Items.WITHER_SKELETON_SKULL);
    }

    /** Wither skeleton skulls are irresistible. */
    @Override
    protected boolean isIrresistible(ItemStack stack) {
        return stack.is(Items.WITHER_SKELETON_SKULL);
    }

    @Override
    public void tick() {
        super.tick();
        // Runs after super.tick() on the server, so the facing set here is the one that holds for
        // the tick.
        if (!level().isClientSide() && foe != null) faceFoe(foe);
        if (!isTransforming()) return;

        // Elapsed is read before the decrement, so the server sees every tick from 0 up to length
        // - 1, e.g. 0..119 for the final form.
        int elapsed = transformElapsed();
        if (level() instanceof net.minecraft.server.level.ServerLevel sl) {
            tickTransformServer(sl, elapsed);
            // Only the server counts down; clients follow the synced value and read elapsed from
            // it.
            entityData.set(DATA_TRANSFORMING, transformingTicks() - 1);
            // Cleared on the tick the count reaches 0, so the look and the final-form message only
            // ever target the giver of the running transformation.
            if (!isTransforming()) skullGiver = null;
        } else {
            tickTransformClient(elapsed);
        }
    }

    /** The server side of the transformation: sounds and particle bursts at set ticks. */
    private void tickTransformServer(net.minecraft.server.level.ServerLevel sl, int elapsed) {
        boolean finalForm = isFinalTransform();
        double bellyY = getY() + getBbHeight() * 0.5 + (finalForm ? 0.5 : 0.0);
        // Tick 22 is when the skull stops being shown in hand.
        if (elapsed == SKULL_SHOWN_TICKS) { // the skull is taken in: a growl and souls above the head
            playSound(SoundEvents.WITHER_AMBIENT, finalForm ? 0.6f : 0.4f, finalForm ? 1.2f : 1.7f);
            sl.sendParticles(ParticleTypes.SOUL, getX(), getY() + getBbHeight(), getZ(), 6, 0.15, 0.1, 0.15, 0.02);
        } else if (finalForm && elapsed == FINAL_GROWL_TICKS) {
            playSound(SoundEvents.WITHER_AMBIENT, 0.9f, 0.8f);
        } else if (elapsed == climaxTicks()) {
            if (finalForm) { // the final climax: an explosion and a ring of smoke and flame
                playSound(SoundEvents.WITHER_SPAWN, 0.9f, 1.3f);
                sl.sendParticles(ParticleTypes.EXPLOSION, getX(), bellyY, getZ(), 2, 0.2, 0.2, 0.2, 0.0);
                for (int i = 0; i < 36; i++) { // count 0 makes dx/dz the direction of each particle
                    double angle = i * Math.PI * 2 / 36;
                    double dx = Math.cos(angle), dz = Math.sin(angle);
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), bellyY, getZ(), 0, dx, 0, dz, 0.35);
                    if (i % 2 == 0) {
                        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), bellyY, getZ(), 0, dx, 0.15, dz, 0.22);
                    }
                }
                sl.sendParticles(ParticleTypes.SOUL, getX(), bellyY, getZ(), 30, 0.5, 0.5, 0.5, 0.08);
                Player maker = skullGiver == null ? null : sl.getPlayerByUUID(skullGiver);
                if (maker != null) {
                    com.renronix.allayfolks.event.ActionBar.show(maker, Component.translatable(
                            "message.allayfolks.wither_final_form", getDisplayName()), this, 100);
                }
            } else { // a normal climax: one blast sound and a burst of smoke, souls and flame
                playSound(SoundEvents.WITHER_SHOOT, 0.7f, 1.3f);
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), bellyY, getZ(), 24, 0.3, 0.3, 0.3, 0.06);
                sl.sendParticles(ParticleTypes.SOUL, getX(), bellyY, getZ(), 14, 0.3, 0.3, 0.3, 0.05);
                sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), bellyY, getZ(), 10, 0.25, 0.25, 0.25, 0.04);
            }
        } else if (finalForm && transformingTicks() == 1) { // last tick of the final transformation
            playSound(SoundEvents.WITHER_AMBIENT, 0.5f, 1.5f);
        }
    }

    /** The client particles of the transformation. */
    private void tickTransformClient(int elapsed) {
        boolean finalForm = isFinalTransform();
        int climax = climaxTicks();
        if (elapsed < SKULL_SHOWN_TICKS) {
            if (random.nextInt(3) == 0) {
                level().addParticle(ParticleTypes.SMOKE, getX(), getY() + getBbHeight() + 0.25, getZ(), 0, 0.02, 0);
            }
        } else if (elapsed < climax) {
            // Progress from the skull being taken in to the climax, 0..1.
            float k = (float) (elapsed - SKULL_SHOWN_TICKS) / (climax - SKULL_SHOWN_TICKS);
            // Streams of particles spiral in toward the allay.
            double radius = finalForm ? (1.4 - 1.1 * k) : (0.55 - 0.3 * k);
            int streams = finalForm ? 3 : 2;
            for (int i = 0; i < streams; i++) {
                // Spins faster as k grows, with the streams evenly spaced around the circle.
                double angle = elapsed * (0.5 + k) + i * Math.PI * 2 / streams;
                double x = getX() + Mth.cos((float) angle) * radius;
                double z = getZ() + Mth.sin((float) angle) * radius;
                double y = getY() + 0.1 + random.nextDouble() * getBbHeight() * (finalForm ? 2 : 1);
                // The third kind, soul fire, appears only in the final rite's third stream.
                net.minecraft.core.particles.SimpleParticleType kind = i == 0 ? ParticleTypes.SOUL
                        : (i == 1 ? ParticleTypes.SMOKE : ParticleTypes.SOUL_FIRE_FLAME);
                level().addParticle(kind, x, y, z, 0, finalForm ? 0.07 : 0.04, 0);
            }
            if (finalForm && random.nextInt(2) == 0) { // flames rising from the feet
                level().addParticle(ParticleTypes.SOUL_FIRE_FLAME,
                        getX() + (random.nextDouble() - 0.5) * 0.2, getY(),
                        getZ() + (random.nextDouble() - 0.5) * 0.2,
                        0, 0.12, 0);
            }
        } else if (finalForm && random.nextInt(2) == 0) { // after the final climax: lingering souls and smoke
            double x = getX() + (random.nextDouble() - 0.5) * 0.6;
            double z = getZ() + (random.nextDouble() - 0.5) * 0.6;
            level().addParticle(random.nextBoolean() ? ParticleTypes.SOUL : ParticleTypes.SMOKE,
                    x, getY() + getBbHeight() * (0.5 + random.nextDouble()), z, 0, 0.03, 0);
        }
    }

    @Override
    protected boolean tickVariantPause() {
        if (!isTransforming()) return false;
        // Holds still during the transformation, looking at the skull giver.
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Halves the speed every tick, so the allay glides to a stop instead of halting at once.
        setDeltaMovement(getDeltaMovement().scale(0.5));
        Player maker = skullGiver == null ? null : level().getPlayerByUUID(skullGiver);
        if (maker != null) getLookControl().setLookAt(maker, 30f, 30f);
        return true;
    }

    @Override
    protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
        movement.triggerableAnim("wither_absorb", WITHER_ABSORB);
        movement.triggerableAnim("wither_ascend", WITHER_ASCEND);
        movement.triggerableAnim("skull_shoot", SKULL_SHOOT);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);
        // The side heads loop in the full wither form.
        controllers.add(new AllayAnimController("side_heads", 5,
                ctx -> getWitherForm() >= MAX_HEADS && !isTransforming() && !isDeadOrDying()
                        ? ctx.setAndContinue(SIDE_HEADS) : FinishedTriggers.stop(ctx)));
        // The standing combat postures.
        controllers.add(new AllayAnimController("bow_pose", 4,
                ctx -> entityData.get(DATA_WEAPON) == WEAPON_BOW && !isTransforming() && !isDeadOrDying()
                        ? ctx.setAndContinue(BOW_AIM) : FinishedTriggers.stop(ctx)));
        controllers.add(new AllayAnimController("sword_pose", 3,
                ctx -> entityData.get(DATA_WEAPON) == WEAPON_SWORD && !isTransforming() && !isDeadOrDying()
                        ? ctx.setAndContinue(SWORD_READY) : FinishedTriggers.stop(ctx)));
        // Separate controllers for the one-shot attacks, so they play over the postures.
        controllers.add(new AllayAnimController("bow", 0, ctx -> PlayState.STOP).triggerableAnim("bow_shoot", BOW_SHOOT));
        controllers.add(new AllayAnimController("sword", 0, ctx -> PlayState.STOP).triggerableAnim("sword_swing", SWING));
    }

    @Override
    public void saveAllay(CompoundTag tag) {
        super.saveAllay(tag);
        tag.putInt(HEADS_TAG, getWitherHeads());
        tag.putInt("StandRest", standRest);
    }

    @Override
    public void loadAllay(CompoundTag tag) {
        super.loadAllay(tag);
        // Clamped so a saved count outside 0..3 cannot give a skin or form that does not exist.
        entityData.set(DATA_WITHER_HEADS, Mth.clamp(tag.getIntOr(HEADS_TAG, 0), 0, MAX_HEADS));
        // Clamped to 0..STAND_REST, so the gauge fraction stays within 0..1.
        standRest = Mth.clamp(tag.getIntOr("StandRest", 0), 0, STAND_REST);
    }

    @Override
    public CompoundTag saveLook(HolderLookup.Provider regs) {
        CompoundTag tag = super.saveLook(regs);
        // The head count is kept with the look, so the skin it yields travels with it.
        tag.putInt(HEADS_TAG, getWitherHeads());
        return tag;
    }

    @Override
    public void loadLook(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadLook(tag, regs);
        entityData.set(DATA_WITHER_HEADS, Mth.clamp(tag.getIntOr(HEADS_TAG, 0), 0, MAX_HEADS));
    }
}
