/*
 * Stores the height of a fall its owner lands and lets the owner spend it on one upward launch.
 * The static storeFall and spring find the owner's slime allay within 16 blocks and work on its
 * stored fall. tickPower counts the store's time down and shows what is left on the skill gauge.
 * spring acts only on the server and only while time remains, and clears the store once used.
 */
package com.renronix.allayfolks.entity.variant;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Slime allay. A fall the owner lands is stored (capped at 16 blocks) for 6 seconds; the
 * spring then launches the owner back up about that height.
 */
public class SlimeAllay extends AbstractModAllay {

	private static final RawAnimation SQUISH = RawAnimation.begin().thenPlay("squish");
	/**
	 * Largest fall distance seen while the owner is airborne, reset on every landing; it drives
	 * only the squish effect, not the spring.
	 */
	private float ownerFall;

	/** The most a slime can store. */
	private static final float SPRING_MOST = 16.0f;
	private static final int SPRING_KEEPS = 6 * 20;
	private float stored;
	private int storedTicks;

	public SlimeAllay(EntityType<? extends Allay> type, Level level) {
		super(type, level);
	}

	@Override
	public String getVariantId() {
		return "slime";
	}

	@Override
	public List<AllayBoons.Boon> getBoons() {
		return List.of(AllayBoons.Boon.JELLY_BOOTS, AllayBoons.Boon.SPRING_JUMP);
	}

	@Override
	public AllaySkill getSkill() {
		return AllaySkill.SPRING_JUMP;
	}

	@Nullable
	private static SlimeAllay outWith(Player player) {
		return player.level()
				.getEntitiesOfClass(SlimeAllay.class, player.getBoundingBox().inflate(16),
						a -> a.getPowerPlayer() == player)
				.stream().findFirst().orElse(null);
	}

	/** Stores the fall the owner just landed. */
	public static void storeFall(Player player, float distance) {
		SlimeAllay allay = outWith(player);
		if (allay != null) {
			// A new landing replaces the stored fall rather than adding to it, and restarts the
			// full 6-second window.
			allay.stored = Math.min(distance, SPRING_MOST);
			allay.storedTicks = SPRING_KEEPS;
			allay.showSkillGauge();
			allay.playSound(SoundEvents.SLIME_BLOCK_STEP, 1.0f, 0.6f);
		}
	}

	/** Launches the owner upward with the speed needed to climb the stored fall, using it up. */
	public static void spring(Player player) {
		SlimeAllay allay = outWith(player);
		if (allay == null || allay.storedTicks == 0
				|| !(player.level() instanceof ServerLevel level)) {
			return;
		}
		Vec3 motion = player.getDeltaMovement();
		player.setDeltaMovement(motion.x, speedFor(allay.stored), motion.z);
		player.syncVelocity = true;
		allay.stored = 0;
		allay.storedTicks = 0;
		allay.triggerAnim("movement", "squish");
		allay.showSkillGauge();
		level.sendParticles(ParticleTypes.ITEM_SLIME, player.getX(), player.getY() + 0.1, player.getZ(),
				30, 0.4, 0.05, 0.4, 0.15);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.SLIME_JUMP, SoundSource.PLAYERS, 1.2f, 0.8f);
	}

	/** Lightest pre-jump speed whose drag-corrected peak is at least h blocks. */
	private static double speedFor(float blocks) {
		// Tries speeds from 0.42 upward in 0.02 steps, simulating each jump tick by tick: height
		// gains v, then v loses 0.08 and 2% drag, until v is no longer positive. 0.42 alone peaks
		// near 1.25 blocks, so any store up to that returns 0.42. The search stops once speed
		// reaches 4.0.
		double speed = 0.42;
		while (speed < 4.0) {
			double height = 0;
			double v = speed;
			while (v > 0) {
				height += v;
				v = (v - 0.08) * 0.98;
			}
			if (height >= blocks) {
				break;
			}
			speed += 0.02;
		}
		return speed;
	}

	@Override
	protected void tickPower(Player player) {
		AllayBoons.give(player, AllayBoons.Boon.JELLY_BOOTS);
		if (storedTicks > 0) {
			storedTicks--;
		}
		// Stored share of the 16-block cap times share of time left, e.g. 8 blocks with 60 of 120
		// ticks left gives 0.5 × 0.5 = 0.25.
		setSkillGauge(stored / SPRING_MOST * storedTicks / SPRING_KEEPS, false, 0);
		if (!player.onGround()) {
			ownerFall = Math.max(ownerFall, (float) player.fallDistance);
		} else if (ownerFall > 3.0f) {
			// A landing from more than three blocks squishes the allay.
			triggerAnim("movement", "squish");
			playSound(SoundEvents.SLIME_SQUISH_SMALL, 0.6f, 1.4f);
			ownerFall = 0;
		} else {
			ownerFall = 0;
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide() && getPowerPlayer() != null && random.nextInt(30) == 0) {
			level().addParticle(ParticleTypes.ITEM_SLIME,
					getX() + (random.nextDouble() - 0.5) * 0.3, getY() + 0.2,
					getZ() + (random.nextDouble() - 0.5) * 0.3, 0, -0.05, 0);
		}
	}

	@Override
	protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
		movement.triggerableAnim("squish", SQUISH);
	}
}
