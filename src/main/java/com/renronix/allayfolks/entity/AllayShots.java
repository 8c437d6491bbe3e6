package com.renronix.allayfolks.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.registry.ModEntityTypes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Projectiles fired on a player's behalf by allay powers. Each one only hits mobs
 * hostile to the player who owns it.
 */
public final class AllayShots {

	private AllayShots() {}

	/**
	 * The friendly-fire rule every shot obeys: only mobs hostile to the owning player
	 * can be hit.
	 */
	static boolean canHit(Entity owner, Entity target) {
		// Only a player's shot can hit anything, and only Mob targets. Players, armour stands and
		// other non-mobs are never hit.
		return owner instanceof Player player && target instanceof Mob mob
				&& AllayPowers.isHostileTo(mob, player);
	}

	/** An arrow fired for the player. */
	public static final class Shot extends Arrow {

		public Shot(Level level, Player owner, Vec3 from, double damage) {
			super(level, owner, new ItemStack(Items.ARROW), null);
			setPos(from.x, from.y, from.z);
			setBaseDamage(damage);
			// The arrow can be picked up in creative mode only.
			pickup = AbstractArrow.Pickup.CREATIVE_ONLY; // only creative players can pick it up
		}

		@Override
		protected boolean canHitEntity(Entity target) {
			return super.canHitEntity(target) && getOwner() != null
					&& AllayShots.canHit(getOwner(), target);
		}

		@Override
		public void tick() {
			super.tick();
			// At 20 ticks per second, 200 ticks is ten seconds.
			if (tickCount > 200) discard(); // gone after ten seconds
		}
	}

	/** A wither skull fired for the player: a direct hit withers, and the blast splashes. */
	public static final class Skull extends WitherSkull implements GeoEntity {

		private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
		public static final float DAMAGE = 5f;
		/** Splash damage to hostile mobs around the impact. */
		private static final float BURST_DAMAGE = 2f;
		private static final double BURST_RADIUS = 1.75;

		public Skull(EntityType<? extends Skull> type, Level level) {
			super(type, level);
		}

		/** No animations. */
		@Override
		public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

		@Override
		public AnimatableInstanceCache getAnimatableInstanceCache() {
			return geoCache;
		}

		public Skull(Level level, Player owner, Vec3 from, Vec3 direction) {
			this(ModEntityTypes.ALLAY_SKULL.get(), level);
			snapTo(from.x, from.y, from.z, owner.getYRot(), owner.getXRot());
			setOwner(owner);
			// The skull starts moving along the direction at a speed of accelerationPower.
			setDeltaMovement(direction.normalize().scale(accelerationPower));
			// This makes the new motion and position reach clients right away.
			needsSync = true;
		}

		@Override
		protected boolean canHitEntity(Entity target) {
			return super.canHitEntity(target) && getOwner() != null
					&& AllayShots.canHit(getOwner(), target);
		}

		@Override
		protected void onHitEntity(EntityHitResult result) {
			if (getOwner() instanceof Player owner
					&& result.getEntity() instanceof LivingEntity living) {
				living.hurt(damageSources().witherSkull(this, owner), DAMAGE);
				living.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0), owner);
			}
		}

		@Override
		protected void onHit(HitResult result) {
			// The superclass is not called, so the skull never makes a block-breaking explosion.
			// On the client a hit does nothing.
			if (level() instanceof ServerLevel level) {
				if (result instanceof EntityHitResult entityHit) {
					onHitEntity(entityHit);
				}
				Vec3 at = result.getLocation();
				// Splash damage to hostile mobs only, sparing the one already hit directly.
				if (getOwner() instanceof Player owner) {
					// The box is the skull's own hitbox grown by 1.75 on every side. The mob
					// already hit directly is left out, so it is not damaged twice.
					for (Mob mob : level.getEntitiesOfClass(Mob.class,
							getBoundingBox().inflate(BURST_RADIUS),
							candidate -> AllayPowers.isHostileTo(candidate, owner)
									&& !(result instanceof EntityHitResult hit
											&& hit.getEntity() == candidate))) {
						mob.hurt(damageSources().witherSkull(this, owner), BURST_DAMAGE);
					}
				}
				level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z,
						1, 0, 0, 0, 0);
				level.sendParticles(ParticleTypes.SOUL, at.x, at.y, at.z,
						8, 0.3, 0.3, 0.3, 0.04);
				level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z,
						6, 0.25, 0.25, 0.25, 0.02);
				level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
						SoundSource.NEUTRAL, 0.5f, 1.5f);
				// The skull is removed on any hit, entity or block.
				discard();
			}
		}

		@Override
		public void tick() {
			super.tick();
			// The 80-tick limit, four seconds, is enforced on the server only. Clients follow the
			// removal.
			if (tickCount > 80 && !level().isClientSide()) {
				discard(); // gone after four seconds
			}
		}
	}
}
