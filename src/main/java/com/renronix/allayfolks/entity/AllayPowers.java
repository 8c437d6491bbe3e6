package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.entity.variant.AxolotlAllay;
import com.renronix.allayfolks.entity.variant.GolemAllay;
import com.renronix.allayfolks.entity.variant.SlimeAllay;
import com.renronix.allayfolks.entity.variant.UndeadAllay;
import com.renronix.allayfolks.event.SkillToggle;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.util.ObfuscationReflectionHelper;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Player powers granted by active allay boons, plus the sculk blindness and the
 * spore-friend goals those powers rely on.
 */
public final class AllayPowers {

	// ---- Jelly Boots tuning ---------------------------------------------------------

	/** Fall distance absorbed without any damage. */
	public static final float JELLY_SAFE_FALL = 16f;
	/** Falls no longer than this neither bounce nor splash. */
	private static final float JELLY_MIN_BOUNCE_FALL = 3f;
	/** Fraction of the impact speed returned as upward speed. */
	private static final double JELLY_BOUNCE = 0.85;
	/** Damage multiplier for falls past the safe distance. */
	private static final float JELLY_OVER_LIMIT_DAMAGE = 0.5f;

	/**
	 * Upward speed set by the fall handler on the local client and applied by the
	 * player tick handler afterwards.
	 */
	private static double pendingBounce;

	/** Talking to a villager refreshes Hero of the Village while the boon is active. */
	@SubscribeEvent
	public void onInteractVillager(PlayerInteractEvent.EntityInteract event) {
		Player player = event.getEntity();
		// Server side only. While Hero of the Village is already running nothing is given, so
		// repeated talks do not stack or restart it.
		if (!player.level().isClientSide() && event.getTarget() instanceof Villager
				&& player.hasEffect(AllayBoons.Boon.VILLAGE_REPUTATION.marker())
				&& !player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE)) {
			AllayBoons.give(player, AllayBoons.Boon.VILLAGE_REPUTATION);
		}
	}

	/**
	 * Jelly Boots: falls up to JELLY_SAFE_FALL cost nothing, and longer falls take half damage on
	 * the distance past it.
	 */
	@SubscribeEvent
	public void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof Player player)) return;
		if (!AllayBoons.Boon.JELLY_BOOTS.isActive(player)) return;
		float fall = (float) event.getDistance();
		boolean skillOn = SkillToggle.isOn(player);
		// The landing is stored on the server only when the skill toggle is on and the fall is
		// longer than JELLY_MIN_BOUNCE_FALL.
		if (!player.level().isClientSide() && skillOn && fall > JELLY_MIN_BOUNCE_FALL) {
			SlimeAllay.storeFall(player, fall);
		}
		// Sneaking suppresses the bounce, as on a slime block.
		boolean bounce = skillOn && fall > JELLY_MIN_BOUNCE_FALL && !player.isSuppressingBounce();
		// Only the local client applies the bounce to its own movement.
		if (bounce && player.level().isClientSide() && player.isLocalPlayer()) {
			// Falling speed is negative, so negating it gives an upward speed. For example,
			// landing at -1.2 sets a bounce of 1.02.
			pendingBounce = -player.getDeltaMovement().y * JELLY_BOUNCE;
		}
		// The sounds and splash play for any fall past the minimum, whether or not the toggle is
		// on.
		if (player.level() instanceof ServerLevel level && fall > JELLY_MIN_BOUNCE_FALL) {
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.SLIME_BLOCK_FALL, SoundSource.PLAYERS,
					1f, 0.9f + player.getRandom().nextFloat() * 0.2f);
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS, 0.8f, 1f);
			// The particle count grows with the fall and is capped at 40. A fall of 8 gives 18.
			level.sendParticles(ParticleTypes.ITEM_SLIME,
					player.getX(), player.getY() + 0.1, player.getZ(),
					10 + (int) Math.min(30, fall), 0.4, 0.05, 0.4, 0.1);
		}
		// A fall of 20 is cut to 4 blocks at half the damage multiplier. A fall of 16 or less is
		// cancelled outright.
		if (fall <= JELLY_SAFE_FALL) {
			event.setDistance(0);
			event.setCanceled(true);
		} else {
			event.setDistance(fall - JELLY_SAFE_FALL);
			event.setDamageMultiplier(event.getDamageMultiplier() * JELLY_OVER_LIMIT_DAMAGE);
		}
	}

	@SubscribeEvent
	public void onJump(LivingEvent.LivingJumpEvent event) {
		if (event.getEntity() instanceof Player player && !player.level().isClientSide()) {
			SlimeAllay.spring(player);
		}
	}

	/** Health at or below which a damaged player plays dead. */
	public static final float PLAY_DEAD_HEALTH = 6f;

	@SubscribeEvent
	public void onDamaged(LivingDamageEvent.Post event) {
		if (event.getEntity() instanceof Player player && !player.level().isClientSide()
				&& player.isAlive() && player.getHealth() <= PLAY_DEAD_HEALTH) {
			AxolotlAllay.playDead(player);
		}
	}

	/**
	 * HIGH priority lets the last stand cancel the death before default-priority handlers run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof Player player && !player.level().isClientSide()
				// /kill and the void are not stopped by a last stand.
				&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
				&& UndeadAllay.lastStand(player)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		// One static field serves the local player. It is zeroed after use, so each bounce is
		// applied exactly once, at the end of the tick that follows the landing.
		if (pendingBounce > 0 && player.level().isClientSide() && player.isLocalPlayer()) {
			var motion = player.getDeltaMovement();
			player.setDeltaMovement(motion.x, pendingBounce, motion.z);
			pendingBounce = 0;
		}
	}

	// ---- Blind Sight ----------------------------------------------------------------

	/** A player this close breaks a mob's blindness. */
	public static final double BLIND_SEE_DISTANCE = 2.0;

	/**
	 * Persistent entity data key, so blindness survives reloads: 0 never blinded,
	 * 1 blinded, 2 blindness spent.
	 */
	public static final String BLIND_TAG = "allayfolks:sculk_blind";
	private static final int BLIND_ACTIVE = 1;
	private static final int BLIND_SPENT = 2;

	/** Mobs currently blinded, ticked on the server. */
	private static final Set<Mob> BLINDED = Collections.newSetFromMap(new WeakHashMap<>());

	/** The Warden and the bosses cannot be blinded. */
	public static boolean canBlind(Mob mob) {
		return !(mob instanceof Warden) && !(mob instanceof WitherBoss)
				&& !(mob instanceof EnderDragon) && !(mob instanceof ElderGuardian);
	}

	/** Whether the mob has ever been blinded, spent or not. */
	public static boolean wasEverBlinded(Mob mob) {
		return mob.getPersistentData().getIntOr(BLIND_TAG, 0) != 0;
	}

	public static boolean isBlinded(Mob mob) {
		return mob.getPersistentData().getIntOr(BLIND_TAG, 0) == BLIND_ACTIVE;
	}

	/**
	 * The mob drops a player target and its brain's attack memory. Navigation stops only when the
	 * old target was a player.
	 */
	public static void blind(Mob mob) {
		mob.getPersistentData().putInt(BLIND_TAG, BLIND_ACTIVE);
		BLINDED.add(mob);
		if (mob.getTarget() instanceof Player) {
			mob.setTarget(null);
			mob.getNavigation().stop();
		}
		mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);

		// Smoke, sculk sparks and a click mark the blinding.
		if (mob.level() instanceof ServerLevel level) {
			Vec3 head = mob.getEyePosition();
			level.sendParticles(ParticleTypes.LARGE_SMOKE, head.x, head.y + 0.2, head.z,
					8, 0.2, 0.1, 0.2, 0.01);
			level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, head.x, head.y, head.z,
					6, 0.25, 0.25, 0.25, 0.02);
			level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
					SoundEvents.SCULK_CLICKING, SoundSource.HOSTILE, 1f, 0.8f);
		}
	}

	/**
	 * The spent value keeps wasEverBlinded true after the mob can see again.
	 */
	private static void unblind(Mob mob) {
		mob.getPersistentData().putInt(BLIND_TAG, BLIND_SPENT);
		BLINDED.remove(mob);
		if (mob.level() instanceof ServerLevel level) {
			Vec3 head = mob.getEyePosition();
			level.sendParticles(ParticleTypes.POOF, head.x, head.y + 0.2, head.z,
					6, 0.2, 0.1, 0.2, 0.02);
		}
	}

	// ---- server: track blinded mobs and keep their smoke going ------------------------

	/** A reloaded mob keeps its tag but not its place in the set — restore it. */
	@SubscribeEvent
	public void onJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) return;
		// The persistent tag outlives the set entry, so a reloaded blinded mob is put back into
		// the tick set here.
		if (event.getEntity() instanceof Mob mob && isBlinded(mob)) BLINDED.add(mob);
		// Animals and water animals get the spore-friend goals.
		if (event.getEntity() instanceof PathfinderMob pathMob
				&& (pathMob instanceof Animal || pathMob instanceof WaterAnimal)) {
			befriendable(pathMob);
		}
	}

	@SubscribeEvent
	public void onServerTick(ServerTickEvent.Post event) {
		if (BLINDED.isEmpty()) return;
		// This iterates over a copy, because unblind and the dead-mob cleanup remove entries from
		// the set.
		for (Mob mob : new ArrayList<>(BLINDED)) {
			if (!mob.isAlive() || mob.isRemoved()) {
				BLINDED.remove(mob);
				continue;
			}
			// A player this close breaks the blindness.
			Player near = mob.level().getNearestPlayer(mob, BLIND_SEE_DISTANCE);
			// Spectators do not break blindness.
			if (near != null && !near.isSpectator()) {
				unblind(mob);
			} else {
				// This clears any player target acquired some way that the target-change veto did
				// not catch.
				if (mob.getTarget() instanceof Player) mob.setTarget(null);
				// Every fifth tick, spread across mobs by id.
				if (mob.level() instanceof ServerLevel level
						&& (mob.tickCount + mob.getId()) % 5 == 0) {
					// Smoke just above the head.
					Vec3 head = mob.getEyePosition();
					// The smoke sits 0.15 above the bounding box top rather than at the eyes, so
					// it stays visible on tall mobs.
					double top = mob.getBoundingBox().maxY + 0.15;
					level.sendParticles(ParticleTypes.SMOKE, head.x, top, head.z,
							2, 0.12, 0.04, 0.12, 0.004);
					if (mob.getRandom().nextInt(4) == 0) {
						level.sendParticles(ParticleTypes.LARGE_SMOKE, head.x, top + 0.1, head.z,
								1, 0.1, 0.03, 0.1, 0.002);
					}
					if (mob.getRandom().nextInt(10) == 0) {
						level.sendParticles(ParticleTypes.SCULK_SOUL, head.x, top, head.z,
								1, 0.1, 0.05, 0.1, 0.01);
					}
				}
			}
		}
	}

	// ---- server: targeting vetoes ---------------------------------------------------

	@SubscribeEvent
	public void onChangeTarget(LivingChangeTargetEvent event) {
		// The checks run in order. A blinded mob within BLIND_SEE_DISTANCE falls through to the
		// Bee Friend and Play Dead checks.
		if (!(event.getNewAboutToBeSetTarget() instanceof Player player)) return;
		if (event.getEntity() instanceof Mob mob) {
			if (isBlinded(mob) && mob.distanceTo(player) > BLIND_SEE_DISTANCE) {
				event.setCanceled(true); // blinded mobs can't find a player further away
			} else if (mob instanceof Bee && AllayBoons.Boon.BEE_FRIEND.isActive(player)) {
				event.setCanceled(true); // bees never target the player
			} else if (AllayBoons.Boon.PLAY_DEAD.isActive(player)) {
				event.setCanceled(true); // no mob targets the player
			}
		}
	}

	// ---- server: incoming damage ----------------------------------------------------

	/** Extra armour points Fire Ward counts against fire damage. */
	private static final float FIRE_WARD_POINTS = 2f;
	/** Damage kept from mob blows under Iron Hide. */
	public static final float IRON_HIDE_FACTOR = 0.9f;
	/** How long Fire Thorns sets a melee attacker burning. */
	public static final float FIRE_THORNS_SECONDS = 4f;

	@SubscribeEvent
	public void onIncomingDamage(LivingIncomingDamageEvent event) {
		LivingEntity hurt = event.getEntity();
		DamageSource source = event.getSource();
		// Any damage ends the blindness, not only damage from a player.
		if (hurt instanceof Mob mob && isBlinded(mob)) {
			// Any damage ends the blindness.
			unblind(mob);
		}
		// Fire Ward: fire damage is reduced as if extra protection were worn.
		if (hurt instanceof Player player && source.is(DamageTypeTags.IS_FIRE)
				&& AllayBoons.Boon.FIRE_WARD.isActive(player)
				&& player.level() instanceof ServerLevel innerLevel) {
			// Fire Ward is applied before Iron Hide, so fire damage from a mob is reduced by both
			// factors in turn.
			event.setAmount(event.getAmount() * fireWardFactor(
					EnchantmentHelper.getDamageProtection(innerLevel, player, source)));
		}
		// Iron Hide: blows from mobs are reduced, and what lands charges the golem.
		if (hurt instanceof Player player && source.getEntity() instanceof Mob
				&& AllayBoons.Boon.IRON_HIDE.isActive(player)) {
			// Example: 10 damage becomes 9, and the golem is charged with the amount left after
			// every reduction above.
			event.setAmount(event.getAmount() * IRON_HIDE_FACTOR);
			GolemAllay.charge(player, event.getAmount()); // what actually landed
		}
		// Fire Thorns: only melee attackers (direct entity is the attacker) are set alight.
		if (hurt instanceof Player player && source.getEntity() instanceof LivingEntity attacker
				&& source.getDirectEntity() == attacker && attacker != player
				&& AllayBoons.Boon.FIRE_THORNS.isActive(player)) {
			attacker.igniteForSeconds(FIRE_THORNS_SECONDS);
		}
		// A fight between the player and a hostile mob, either way round, provokes it.
		if (source.getEntity() instanceof Player player && hurt instanceof Mob mob
				&& isHostileTo(mob, player)) {
			UndeadAllay.provoke(player, mob);
		} else if (hurt instanceof Player player && source.getEntity() instanceof Mob mob
				&& isHostileTo(mob, player)) {
			UndeadAllay.provoke(player, mob);
		}
	}

	/**
	 * Fire Ward as a damage factor: {@link #FIRE_WARD_POINTS} protection points added to
	 * those already worn, under the usual cap of 20 out of 25.
	 */
	public static float fireWardFactor(float worn) {
		// Protection counts at 4% per point, capped at 20 points. Worn 10 gives 0.52 / 0.6 ≈
		// 0.867, and worn 0 gives 0.92. Worn 20 or more already sits at the cap and gives 1, no
		// reduction.
		float before = Mth.clamp(worn, 0f, 20f);
		float after = Mth.clamp(worn + FIRE_WARD_POINTS, 0f, 20f);
		return (1f - after / 25f) / (1f - before / 25f);
	}

	/** A live mob that is scary or already targeting the player. */
	public static boolean isHostileTo(Mob mob, Player player) {
		// A mob that is scary or targeting the player counts as hostile even if it is not a
		// monster.
		return mob.isAlive() && (AbstractModAllay.isScary(mob) || mob.getTarget() == player);
	}

	/** Pearl Maker: ender pearl teleports deal no damage. */
	@SubscribeEvent
	public void onPearl(EntityTeleportEvent.EnderPearl event) {
		if (AllayBoons.Boon.PEARL_MAKER.isActive(event.getPlayer())) event.setAttackDamage(0);
	}

	@Nullable
	private static Player sporeFriendNear(Mob mob, double range) {
		Player best = null;
		// The search compares squared distances, strictly inside the range: a range of 10 accepts
		// distances under 100.
		double bestDistance = range * range;
		for (Player player : mob.level().players()) {
			double distance = player.distanceToSqr(mob);
			if (distance < bestDistance && !player.isSpectator()
					&& AllayBoons.Boon.SPORE_FRIEND.isActive(player)) {
				best = player; // nearest wins
				bestDistance = distance;
			}
		}
		return best;
	}

	// ---- Spore Friend: animals seek the player's company ----
	//
	// Goals that make an animal avoid players are wrapped so they stand down while a
	// Spore Friend holder is near, and a follow goal is added that walks the animal
	// toward the nearest holder.

	/** AvoidEntityGoal's avoided class, looked up by reflection once. */
	@Nullable
	private static Field avoidClassField;

	/** Whether this goal makes the animal avoid players. */
	private static boolean avoidsPlayers(AvoidEntityGoal<?> goal) {
		try {
			// The field is looked up once and then reused. A failed lookup leaves it null and is
			// retried on the next call.
			if (avoidClassField == null) {
				avoidClassField = ObfuscationReflectionHelper.findField(
						AvoidEntityGoal.class, "avoidClass");
			}
			// True when the avoided class is Player or a supertype of it, such as LivingEntity.
			return avoidClassField.get(goal) instanceof Class<?> avoided
					&& avoided.isAssignableFrom(Player.class);
		} catch (RuntimeException | IllegalAccessException ignored) {
			return false; // a changed engine keeps the animal shy — vanilla, not broken
		}
	}

	/**
	 * This may run on every join. The follow goal marks a mob already set up, so avoid goals are
	 * never wrapped twice.
	 */
	private static void befriendable(PathfinderMob mob) {
		boolean hasFollow = false;
		List<WrappedGoal> toWrap = new ArrayList<>();
		for (WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
			if (wrapped.getGoal() instanceof FollowSporeFriendGoal) {
				hasFollow = true;
			} else if (wrapped.getGoal() instanceof AvoidEntityGoal<?> avoid
					&& avoidsPlayers(avoid)) {
				// Collected first; the goal set must not change while it is iterated.
				toWrap.add(wrapped);
			}
		}
		// Already set up on an earlier join.
		if (hasFollow) return;
		for (WrappedGoal wrapped : toWrap) {
			mob.goalSelector.removeGoal(wrapped.getGoal());
			// The wrapper takes over the original priority, so goal ordering is unchanged.
			mob.goalSelector.addGoal(wrapped.getPriority(),
					new UnlessSporeFriendGoal(mob, wrapped.getGoal()));
		}
		mob.goalSelector.addGoal(3, new FollowSporeFriendGoal(mob));
	}

	static final class FollowSporeFriendGoal extends Goal {
		private final PathfinderMob mob;
		@Nullable
		private Player friend;
		/** Cheap proximity scan, every few ticks — canUse is called constantly. */
		private int recheck;

		FollowSporeFriendGoal(PathfinderMob mob) {
			this.mob = mob;
			// MOVE and LOOK make this goal exclusive with other goals that steer or turn the mob.
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		/** Not leashed, not riding or ridden, and not a sitting or tamed pet. */
		private boolean free() {
			return !mob.isLeashed() && !mob.isPassenger() && !mob.isVehicle()
					&& (!(mob instanceof TamableAnimal pet)
							|| (!pet.isOrderedToSit() && !pet.isTame()));
		}

		@Override
		public boolean canUse() {
			// The countdown runs even while the mob is not free. The first call falls through
			// because recheck starts at 0.
			if (--recheck > 0 || !free()) return false;
			// The next scan waits 10 to 19 ticks, shortened by reducedTickDelay.
			recheck = reducedTickDelay(10 + mob.getRandom().nextInt(10));
			friend = sporeFriendNear(mob, FRIEND_RANGE);
			return friend != null;
		}

		@Override
		public boolean canContinueToUse() {
			// 196 is 14 squared. Following starts within 10 blocks but continues out to 14, so the
			// mob does not flicker at the edge.
			return friend != null && friend.isAlive() && free()
					&& AllayBoons.Boon.SPORE_FRIEND.isActive(friend)
					&& friend.distanceToSqr(mob) < 196.0;
		}

		@Override
		public void stop() {
			friend = null;
			mob.getNavigation().stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return true; // lookAt + re-pathing, as FollowOwnerGoal does
		}

		@Override
		public void tick() {
			if (friend == null) return;
			mob.getLookControl().setLookAt(friend,
					mob.getMaxHeadYRot() + 20, mob.getMaxHeadXRot());
			// The mob halts within 3 blocks. Otherwise it re-paths every 10 ticks or once its path
			// is done, at speed 1.1.
			if (mob.distanceToSqr(friend) < FRIEND_STOP_DISTANCE * FRIEND_STOP_DISTANCE) {
				mob.getNavigation().stop();
			} else if (mob.tickCount % 10 == 0 || mob.getNavigation().isDone()) {
				mob.getNavigation().moveTo(friend, 1.1);
			}
		}
	}

	/** Range within which a Spore Friend holder draws animals in. */
	public static final double FRIEND_RANGE = 10.0;
	private static final double FRIEND_STOP_DISTANCE = 3.0;

	/**
	 * Runs the wrapped avoid goal only while no Spore Friend holder is near.
	 */
	static final class UnlessSporeFriendGoal extends Goal {
		private final Mob mob;
		private final Goal goal;

		UnlessSporeFriendGoal(Mob mob, Goal goal) {
			this.mob = mob;
			this.goal = goal;
			// The wrapper copies the inner goal's flags so the selector locks the same controls.
			setFlags(goal.getFlags());
		}

		@Override
		public boolean canUse() {
			// This uses a 16-block radius, wider than FRIEND_RANGE, so a mob stops fleeing before
			// it is close enough to follow.
			return goal.canUse() && sporeFriendNear(mob, 16.0) == null;
		}

		@Override
		public boolean canContinueToUse() {
			return goal.canContinueToUse() && sporeFriendNear(mob, 16.0) == null;
		}

		@Override
		public boolean isInterruptable() {
			return goal.isInterruptable();
		}

		@Override
		public void start() {
			goal.start();
		}

		@Override
		public void stop() {
			goal.stop();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			return goal.requiresUpdateEveryTick();
		}

		@Override
		public void tick() {
			goal.tick();
		}
	}
}
