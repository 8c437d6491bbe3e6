package com.renronix.allayfolks.entity.variant;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllayPowers;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.event.ActionBar;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sculk allay: blinds hostiles within 32 blocks that can see its owner.
 *
 * The skill is the Echo Pulse: a wave spreading from the owner out to 32 blocks that makes
 * every mob it passes glow for 8 seconds. Each pulse raises a warning; once it reaches 1.0
 * nearby hostiles target the owner and the pulse is unusable until the warning cools
 * back down to 0.5.
 */
public class SculkAllay extends AbstractModAllay {

	private static final RawAnimation PULSE = RawAnimation.begin().thenPlay("sculk_pulse");

	private static final double MAX_RANGE = 32.0;
	private static final int SCAN_TICKS = 4;

	/** The pulse wave grows out to this radius and makes the mobs it passes glow. */
	public static final double ECHO_RANGE = MAX_RANGE;
	private static final double WAVE_SPEED = 2.0; // blocks per tick
	public static final int ECHO_SHOWS = 20 * 8;

	/**
	 * Each pulse adds {@link #ECHO_WARNING}; at 1.0 the allay is deafened until the warning
	 * cools down to {@link #ECHO_USABLE}.
	 */
	private float warning;
	private boolean deafened;

	@Nullable
	private Vec3 waveCenter;
	private double waveRadius;
	public static final float ECHO_WARNING = 0.26f;
	private static final double ECHO_HEARD = 24.0;
	/** Fully cooled, in ticks (2 minutes). */
	private static final int ECHO_QUIET = 20 * 120;
	/** Deafened until the warning drops to this — 0.5 decays in 60 seconds. */
	private static final float ECHO_USABLE = 0.5f;

	public SculkAllay(EntityType<? extends Allay> type, Level level) {
		super(type, level);
	}

	@Override
	public String getVariantId() {
		return "sculk";
	}

	@Override
	public List<AllayBoons.Boon> getBoons() {
		return List.of(AllayBoons.Boon.SCULK_VEIL, AllayBoons.Boon.ECHO_PULSE);
	}

	@Override
	public AllaySkill getSkill() {
		return AllaySkill.ECHO_PULSE;
	}

	/** The wave moves outward and makes everything it passes through glow. */
	private void tickWave(ServerLevel level) {
		if (waveCenter == null) {
			return;
		}
		double inner = waveRadius;
		waveRadius += WAVE_SPEED;
		Vec3 middle = waveCenter;
		// A ring of particles at the front of the wave.
		int points = 8 + (int) (waveRadius * 2);
		for (int i = 0; i < points; i++) {
			double angle = Math.PI * 2 * i / points;
			level.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
					middle.x + Math.cos(angle) * waveRadius, middle.y + 0.2,
					middle.z + Math.sin(angle) * waveRadius, 1, 0.0, 0.05, 0.0, 0.0);
		}
		for (Mob mob : level.getEntitiesOfClass(Mob.class,
				new AABB(middle, middle).inflate(waveRadius),
				m -> !(m instanceof AbstractModAllay))) {
			double distance = mob.position().distanceTo(middle);
			if (distance > inner && distance <= waveRadius) {
				mob.addEffect(new MobEffectInstance(
						MobEffects.GLOWING, ECHO_SHOWS, 0, false, false));
			}
		}
		if (waveRadius >= ECHO_RANGE) {
			waveCenter = null;
		}
	}

	private void pulse(ServerLevel level, Player player) {
		waveCenter = player.position();
		waveRadius = 0.0;
		warning = Math.min(1.0f, warning + ECHO_WARNING);
		triggerAnim("movement", "sculk_pulse");
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
				SoundEvents.WARDEN_HEARTBEAT,
				SoundSource.PLAYERS, 1.2f, 1.2f);
		playSound(SoundEvents.SCULK_CLICKING, 1.0f, 0.7f);
		showSkillGauge();
		if (warning >= 1.0f) {
			deafened = true;
			// Nearby hostiles turn on the owner.
			for (Mob mob : level.getEntitiesOfClass(Mob.class,
					player.getBoundingBox().inflate(ECHO_HEARD),
					m -> AllayPowers.isHostileTo(m, player))) {
				mob.setTarget(player);
			}
			level.playSound(null, player.getX(), player.getY(), player.getZ(),
					SoundEvents.SCULK_SHRIEKER_SHRIEK,
					SoundSource.PLAYERS, 1.5f, 1.0f);
			ActionBar.say(player, this,
					Component.translatable("speech.allayfolks.echo_heard"));
		}
	}

	@Override
	public void useSkillKey(Player player) {
		if (level() instanceof ServerLevel level && !deafened) {
			pulse(level, player);
		}
	}

	@Override
	protected void tickPower(Player player) {
		AllayBoons.give(player, AllayBoons.Boon.SCULK_VEIL);
		if (tickCount % SCAN_TICKS != 0 || !(level() instanceof ServerLevel level)) {
			return;
		}
		// Blind each hostile once, if it is within its follow range (capped at 32 blocks),
		// more than 2 blocks away and targeting or seeing the owner.
		boolean blindedAny = false;
		for (Mob mob : level.getEntitiesOfClass(Mob.class,
				player.getBoundingBox().inflate(MAX_RANGE),
				m -> AllayPowers.isHostileTo(m, player) && AllayPowers.canBlind(m)
						&& !AllayPowers.wasEverBlinded(m))) {
			double distance = mob.distanceTo(player);
			double sees = Math.min(MAX_RANGE, mob.getAttributeValue(Attributes.FOLLOW_RANGE));
			if (distance > sees || distance <= 2.0) {
				continue;
			}
			if (mob.getTarget() == player || mob.hasLineOfSight(player)) {
				AllayPowers.blind(mob);
				pulseTo(level, mob);
				blindedAny = true;
			}
		}
		if (blindedAny) {
			triggerAnim("movement", "sculk_pulse");
			playSound(SoundEvents.SCULK_SHRIEKER_SHRIEK, 0.25f, 1.8f);
		}
	}

	/** A line of sculk particles from the allay to the mob's eyes. */
	private void pulseTo(ServerLevel level, Mob mob) {
		Vec3 from = position().add(0, getBbHeight() * 0.6, 0);
		Vec3 way = mob.getEyePosition().subtract(from);
		int steps = Math.max(3, (int) (way.length() * 2));
		for (int i = 1; i <= steps; i++) {
			Vec3 at = from.add(way.scale(i / (double) steps));
			level.sendParticles(i % 3 == 0 ? ParticleTypes.SCULK_SOUL : ParticleTypes.SCULK_CHARGE_POP,
					at.x, at.y, at.z, 1, 0.03, 0.03, 0.03, 0.0);
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide() && getPowerPlayer() != null && random.nextInt(40) == 0) {
			level().addParticle(ParticleTypes.SCULK_CHARGE_POP,
					getX() + (random.nextDouble() - 0.5) * 0.4,
					getY() + random.nextDouble() * getBbHeight(),
					getZ() + (random.nextDouble() - 0.5) * 0.4, 0, 0.01, 0);
		}
		if (level() instanceof ServerLevel level) {
			tickWave(level);
			// 2 minutes cooling.
			warning = Math.max(0.0f, warning - (1.0f / ECHO_QUIET));
			if (warning <= ECHO_USABLE) {
				deafened = false;
			}
			int quietTicks = deafened
					? (int) Math.ceil(Math.max(0.0f, warning - ECHO_USABLE) * ECHO_QUIET) : 0;
			setSkillGauge(warning, deafened, (quietTicks + 19) / 20);
		}
	}

	@Override
	public void saveAllay(CompoundTag tag) {
		super.saveAllay(tag);
		tag.putFloat("EchoWarning", warning);
		tag.putBoolean("EchoDeafened", deafened);
	}

	@Override
	public void loadAllay(CompoundTag tag) {
		super.loadAllay(tag);
		warning = Mth.clamp(tag.getFloatOr("EchoWarning", 0.0f), 0.0f, 1.0f);
		deafened = tag.getBooleanOr("EchoDeafened", false);
	}

	@Override
	protected void addVariantAnimations(AnimationController<AbstractModAllay> movement) {
		movement.triggerableAnim("sculk_pulse", PULSE);
	}
}
