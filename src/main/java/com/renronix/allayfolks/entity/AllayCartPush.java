package com.renronix.allayfolks.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

/**
 * An Allay pushing the minecart her player rides: she flies to a spot behind
 * the moving cart, carried along with the cart's own motion, and while she is
 * at that spot every fresh push adds a little speed along the track.
 */
public final class AllayCartPush {

	/** Per-tick boost when the Allay shoves the stern. */
	public static final double PUSH_ACCEL = 0.03;

	/** Factor on the cart's speed limit on straight or sloped rails while pushed. */
	public static final double SPEED_SCALE = 1.5;

	/** Carts at or above this speed get no further boost. */
	private static final double TOP_SPEED = 0.8;

	/** Below this horizontal speed the cart counts as standing. */
	private static final double MOVING = 0.07;

	/** How many ticks a push keeps the raised speed limit. */
	private static final int PUSH_LASTS = 2;

	/** How far she may be from the cart to push it. */
	private static final double JOIN_RANGE = 14.0;

	/** Base distance behind the cart where she holds. */
	private static final double STERN_DISTANCE = 0.75;

	/**
	 * Distance is taken from the cart's position minus the facing, so it stays horizontal; the
	 * stern height is added afterwards.
	 */
	public static final double CART_DRAWN_LATE = 2.0;

	/** How high above the cart's position she holds. */
	private static final double STERN_HEIGHT = 0.35;

	/** Within this distance of her spot she counts as pushing. */
	private static final double AT_STERN = 2.2;

	/** Share of the gap to her spot closed per tick. */
	private static final double CATCH_UP = 0.35;

	/** Cap on her own flight speed. */
	private static final double MAX_SPEED = 1.3;

	private final AbstractModAllay allay;

	/** Where the cart was last tick; null while not pushing. */
	@Nullable
	private Vec3 lastCartPos;

	AllayCartPush(AbstractModAllay allay) {
		this.allay = allay;
	}

	/**
	 * @return {@code true} while she is following the player's moving cart
	 */
	boolean tick(@Nullable Player owner) {
		AbstractMinecart cart = owner != null && owner.getVehicle() instanceof AbstractMinecart c ? c : null;

		double speed = cart == null ? 0.0 : cart.getDeltaMovement().horizontalDistance();
		// Any failed condition ends the push and clears lastCartPos, so the next start has no
		// stale cart position.
		if (cart == null
				|| speed <= MOVING
				|| !cart.isOnRails()
				|| !AllayBoatPush.mayPush(allay, owner)
				|| allay.distanceToSqr(cart) > JOIN_RANGE * JOIN_RANGE) {
			stop();
			return false;
		}

		// The speed test above guarantees nonzero horizontal motion, so this normalize has a
		// direction to keep.
		Vec3 facing = cart.getDeltaMovement().multiply(1, 0, 1).normalize();
		// The faster the cart, the further behind it she holds.
		Vec3 stern = cart.position().subtract(facing.scale(STERN_DISTANCE + speed * 2))
				.add(0, STERN_HEIGHT, 0);

		// On the first tick of a push the carry-along is zero rather than the whole distance since
		// an older push.
		Vec3 cartMoved = lastCartPos == null ? Vec3.ZERO : cart.position().subtract(lastCartPos);
		lastCartPos = cart.position();
		// Navigation and the walk target are cleared so the brain does not steer against the
		// velocity set below.
		allay.getNavigation().stop();
		allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		// Move with the cart and close part of the gap to her spot.
		Vec3 flight = cartMoved.add(stern.subtract(allay.position()).scale(CATCH_UP));
		// Caps her flight at 1.3 blocks per tick, whatever the cart's jump or the gap.
		if (flight.length() > MAX_SPEED) {
			flight = flight.normalize().scale(MAX_SPEED);
		}
		allay.setDeltaMovement(flight);

		// Face the way the cart is rolling.
		float yaw = (float) (Mth.atan2(facing.z, facing.x) * Mth.RAD_TO_DEG) - 90;
		allay.setYRot(yaw);
		allay.yBodyRot = yaw;
		allay.setYHeadRot(yaw);

		boolean atStern = allay.position().distanceToSqr(stern) <= AT_STERN * AT_STERN;
		allay.setPushingBoat(atStern);
		// The top-speed test comes last, so the push call still happens at top speed and only the
		// extra speed is skipped.
		if (atStern
				&& cart instanceof PushedCart pushed
				&& pushed.allayfolks$push(allay.level().getGameTime())
				&& speed < TOP_SPEED) {
			// Adds 0.03 along the facing, e.g. speed 0.5 becomes 0.53.
			cart.setDeltaMovement(cart.getDeltaMovement().add(facing.scale(PUSH_ACCEL)));
		}
		// A cloud every fourth tick, sent only on the server.
		if (atStern && allay.tickCount % 4 == 0 && allay.level() instanceof ServerLevel sl) {
			sl.sendParticles(ParticleTypes.CLOUD, stern.x, stern.y, stern.z, 1, 0.1, 0.1, 0.1, 0.01);
		}
		return true;
	}

	/**
	 * Acts only once per push, so the pushing flag is not cleared every idle tick.
	 */
	private void stop() {
		if (lastCartPos != null) {
			lastCartPos = null;
			allay.setPushingBoat(false);
		}
	}

	/**
	 * The cart's speed limit, raised by {@link #SPEED_SCALE} on straight or
	 * sloped rails while the last push is recent.
	 */
	public static double speedLimit(AbstractMinecart cart, double limit, long pushedAt) {
		// With PUSH_LASTS 2, a push at tick 100 keeps the raised limit through tick 102.
		if (cart.level().getGameTime() - pushedAt > PUSH_LASTS) {
			return limit;
		}
		BlockPos pos = cart.getCurrentBlockPosOrRailBelow();
		BlockState state = cart.level().getBlockState(pos);
		if (!(state.getBlock() instanceof BaseRailBlock rail)) {
			return limit;
		}
		RailShape shape = rail.getRailDirection(state, cart.level(), pos, cart);
		// Curves keep the normal limit; straights and slopes get 1.5 times, e.g. 0.4 becomes 0.6.
		boolean straight = shape.isSlope() || shape == RailShape.NORTH_SOUTH || shape == RailShape.EAST_WEST;
		return straight ? limit * SPEED_SCALE : limit;
	}
}
