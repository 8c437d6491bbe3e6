package com.renronix.allayfolks.entity.variant;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.entity.AllaySkill;
import com.renronix.allayfolks.registry.ModBlocks;
import com.renronix.allayfolks.registry.ModTags;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mushroom allay: sheds spores around itself and can be fed dyed mushroom caps to change
 * the color of its cap.
 *
 * The skill grows a fairy ring: up to 16 mushrooms planted in a 4-block circle on the
 * ground around the owner. While it stands, hostiles are shoved out of it and the owner
 * gets regeneration inside it. It lasts 60s and can be re-grown 180s after that.
 */
public class MushroomAllay extends AbstractModAllay {

	/** Dye id of the cap, or -1 for the default cap. */
	private static final EntityDataAccessor<Integer> DATA_CAP_COLOR =
			SynchedEntityData.defineId(MushroomAllay.class, EntityDataSerializers.INT);

	public static final double RING_RADIUS = 4.0;
	private static final int RING_MUSHROOMS = 16;
	/** 60s ring, 180s rest. */
	public static final int RING_TICKS = 20 * 60;
	public static final int RING_REST = 20 * 180;

	private int ringTicks;
	private int ringRest;
	@Nullable
	private BlockPos ringCenter;

	public MushroomAllay(EntityType<? extends Allay> type, Level level) {
		super(type, level);
	}

	@Override
	public String getVariantId() {
		return "mushroom";
	}

	@Override
	public List<AllayBoons.Boon> getBoons() {
		return List.of(AllayBoons.Boon.SPORE_FRIEND, AllayBoons.Boon.FAIRY_RING);
	}

	@Override
	public AllaySkill getSkill() {
		return AllaySkill.FAIRY_RING;
	}

	@Override
	protected void tickPower(Player player) {
		AllayBoons.give(player, AllayBoons.Boon.SPORE_FRIEND);
		if (!(level() instanceof ServerLevel level)) {
			return;
		}
		// Autocast on low health, only while the ring is ready, and at most once a second.
		if (ringTicks != 0 || ringRest != 0) {
			return;
		}
		if (skillsOn(player) && lowHealth(player) && tickCount % 20 == 0) {
			growRing(level, player);
		}
	}

	@Override
	public void useSkillKey(Player player) {
		if (level() instanceof ServerLevel level && ringTicks == 0 && ringRest == 0) {
			growRing(level, player);
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (level().isClientSide() && getPowerPlayer() != null && !isInvisible()) {
			tickSporesClient();
		}
		if (level() instanceof ServerLevel level) {
			tickRing(level);
			// Ticks until the skill is ready again: the remaining ring time plus the full rest, or the rest left.
			int untilReady = ringTicks > 0 ? ringTicks + RING_REST : ringRest;
			setSkillGauge(1.0F - untilReady / (float) (RING_TICKS + RING_REST),
					untilReady > 0, (untilReady + 19) / 20);
		}
	}

	/** Walks the circle looking for ground at 16 evenly spaced points. Eight spots minimum
	 *  or the ring does not happen. */
	private void growRing(ServerLevel level, Player player) {
		BlockPos middle = player.blockPosition();
		Set<BlockPos> spots = new LinkedHashSet<>();
		for (int i = 0; i < RING_MUSHROOMS; i++) {
			double angle = Math.PI * 2 * i / RING_MUSHROOMS;
			BlockPos spot = groundAt(level, BlockPos.containing(
					middle.getX() + 0.5 + Math.cos(angle) * RING_RADIUS,
					middle.getY(),
					middle.getZ() + 0.5 + Math.sin(angle) * RING_RADIUS));
			if (spot != null) {
				spots.add(spot);
			}
		}
		if (spots.size() < RING_MUSHROOMS / 2) {
			return;
		}
		int order = 0;
		for (BlockPos spot : spots) {
			// Every third mushroom is tall; the first is red, the second brown, the rest random.
			int top = order % 3 == 0 ? 2 : random.nextInt(2);
			boolean brown = order < 2 ? order == 1 : random.nextBoolean();
			ModBlocks.FAIRY_MUSHROOM.get()
					.plant(level, spot, top, brown, 2 + order);
			level.sendParticles(ParticleTypes.HAPPY_VILLAGER, spot.getX() + 0.5,
					spot.getY() + 0.3, spot.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0.0);
			order++;
		}
		ringCenter = middle;
		ringTicks = RING_TICKS;
		triggerAnim("movement", "interact1");
		playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.0F, 0.8F);
		playSound(SoundEvents.MOSS_PLACE, 1.0F, 1.2F);
		showSkillGauge();
	}

	/** The space on top of solid, dry ground near this column, searching from two blocks up
	 *  down to three blocks below. */
	@Nullable
	private static BlockPos groundAt(ServerLevel level, BlockPos column) {
		for (int up = 2; up >= -3; up--) {
			BlockPos spot = column.above(up);
			BlockState state = level.getBlockState(spot);
			if (state.canBeReplaced() && state.getFluidState().isEmpty()
					&& level.getBlockState(spot.below())
					.isFaceSturdy(level, spot.below(), Direction.UP)) {
				return spot;
			}
		}
		return null;
	}

	private void tickRing(ServerLevel level) {
		if (ringRest > 0) {
			ringRest--;
		}
		if (ringTicks == 0 || ringCenter == null) {
			return;
		}
		if (--ringTicks == 0) {
			ringRest = RING_REST;
			ringCenter = null;
			return;
		}
		// Shove hostiles out horizontally and stop their pathing.
		Vec3 middle = Vec3.atBottomCenterOf(ringCenter);
		double reach = RING_RADIUS + 0.5;
		for (Mob mob : level.getEntitiesOfClass(Mob.class,
				new AABB(ringCenter).inflate(reach + 1, 4, reach + 1),
				m -> m instanceof Enemy)) {
			Vec3 out = mob.position().subtract(middle).multiply(1, 0, 1);
			if (out.lengthSqr() < reach * reach) {
				Vec3 way = out.lengthSqr() < 0.01 ? new Vec3(1, 0, 0) : out.normalize();
				mob.setDeltaMovement(way.x * 0.5, Math.max(mob.getDeltaMovement().y, 0.1),
						way.z * 0.5);
				mob.syncVelocity = true;
				mob.getNavigation().stop();
			}
		}
		// Owner standing in it: regeneration.
		Player owner = getOwner();
		if (owner != null && owner.level() == level
				&& owner.position().subtract(middle).multiply(1, 0, 1).lengthSqr() < reach * reach
				&& Math.abs(owner.getY() - middle.y) < 4
				&& !owner.hasEffect(MobEffects.REGENERATION)) {
			owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, true, false, false));
		}
		// Spores along the ring's edge.
		if (tickCount % 5 == 0) {
			double angle = random.nextDouble() * Math.PI * 2;
			level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR,
					middle.x + Math.cos(angle) * RING_RADIUS, middle.y + 0.6,
					middle.z + Math.sin(angle) * RING_RADIUS, 2, 0.2, 0.3, 0.2, 0.0);
		}
	}

	/** Spores falling from the allay and drifting around it. */
	private void tickSporesClient() {
		if (random.nextInt(4) == 0) {
			level().addParticle(ParticleTypes.FALLING_SPORE_BLOSSOM,
					getX() + (random.nextDouble() - 0.5) * 0.35,
					getY() + getBbHeight() * 0.7,
					getZ() + (random.nextDouble() - 0.5) * 0.35, 0, 0, 0);
		}
		if (random.nextInt(3) == 0) {
			double radius = 0.6 + random.nextDouble() * 1.6;
			double angle = random.nextDouble() * Math.PI * 2;
			level().addParticle(ParticleTypes.SPORE_BLOSSOM_AIR,
					getX() + Math.cos(angle) * radius,
					getY() + (random.nextDouble() - 0.3) * 1.5,
					getZ() + Math.sin(angle) * radius, 0, 0, 0);
		}
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(DATA_CAP_COLOR, -1);
	}

	public DyeColor getCapColor() {
		int id = entityData.get(DATA_CAP_COLOR);
		return id < 0 ? null : DyeColor.byId(id);
	}

	/** The dye whose mushroom cap tag the stack carries, or null. */
	@Nullable
	public static DyeColor capColorOf(ItemStack stack) {
		if (stack.isEmpty()) {
			return null;
		}
		for (DyeColor dye : DyeColor.values()) {
			if (stack.is(ModTags.Items.mushroomCap(dye))) {
				return dye;
			}
		}
		return null;
	}

	@Override
	public boolean isFavoriteFood(ItemStack stack) {
		return super.isFavoriteFood(stack) || capColorOf(stack) != null;
	}

	@Override
	protected void onFedFavoriteFood(ItemStack food) {
		DyeColor dye = capColorOf(food);
		if (dye != null) {
			// Red reverts the cap to the default.
			entityData.set(DATA_CAP_COLOR,
					dye == DyeColor.RED ? -1 : dye.getId());
		}
	}

	@Override
	public void saveAllay(CompoundTag tag) {
		super.saveAllay(tag);
		tag.putInt("CapColor", entityData.get(DATA_CAP_COLOR));
		tag.putInt("RingTicks", ringTicks);
		tag.putInt("RingRest", ringRest);
		if (ringCenter != null) {
			tag.putLong("RingCenter", ringCenter.asLong());
		}
	}

	@Override
	public void loadAllay(CompoundTag tag) {
		super.loadAllay(tag);
		entityData.set(DATA_CAP_COLOR, tag.getIntOr("CapColor", -1));
		ringRest = tag.getIntOr("RingRest", 0);
		ringCenter = tag.contains("RingCenter")
				? BlockPos.of(tag.getLongOr("RingCenter", 0)) : null;
		ringTicks = ringCenter == null ? 0 : tag.getIntOr("RingTicks", 0);
	}
}
