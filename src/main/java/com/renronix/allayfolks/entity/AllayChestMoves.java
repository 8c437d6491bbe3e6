package com.renronix.allayfolks.entity;

import com.renronix.allayfolks.block.AllayChestBlock;
import com.renronix.allayfolks.block.AllayChestBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Fixed-length moves into and out of an Allay chest, during which the Allay
 * is held in place and facing a set way while the animation plays.
 */
final class AllayChestMoves {

	/**
	 * These values index ANIMATIONS, so the two must stay in the same order.
	 */
	static final int NONE = 0;
	static final int IN = 1;
	static final int OUT = 2;
	/** Leaving the chest after a peek. */
	static final int OUT_PEEK = 3;

	/** Animation names by move; {@link #NONE} has none. */
	static final String[] ANIMATIONS = {"", "chest_in", "chest_out", "chest_out_peek"};

	/** Tick of the entering move at which the slip-in sound plays. */
	private static final int IN_LEAD_TICKS = 6;

	/** Tick at which the entering move ends and she is added to the chest. */
	private static final int IN_DONE_TICKS = 39;
	private static final int OUT_TICKS = 28;
	private static final int OUT_PEEK_TICKS = 28;

	private final AbstractModAllay allay;
	private int move = NONE;
	private int ticks;
	@Nullable
	private BlockPos chest;
	private Vec3 spot = Vec3.ZERO;
	private float yaw;

	AllayChestMoves(AbstractModAllay allay) {
		this.allay = allay;
	}

	boolean isMoving() {
		return move != NONE;
	}

	/**
	 * @return {@code true} if the slip-in has begun
	 */
	boolean startEntering(AllayChestBlockEntity home) {
		BlockState state = home.getBlockState();
		// Refused while another move runs, or if the chest is not available to her.
		if (move != NONE || !(state.getBlock() instanceof AllayChestBlock block) || !home.isAvailableFor(allay.getUUID())) {
			return false;
		}
		chest = home.getBlockPos();
		spot = block.exitPoint(chest, state, allay, false);
		// Entering faces into the chest, the opposite of its FACING; leaving faces along FACING.
		yaw = state.getValue(AllayChestBlock.FACING).getOpposite().toYRot();
		begin(IN);
		return true;
	}

	/** Starts leaving the chest; position holds until the animation ends. */
	void startLeaving(BlockState state, boolean afterPeek) {
		// Leaving keeps no chest, so it runs to the end even if the chest is gone.
		chest = null;
		spot = allay.position();
		yaw = state.getValue(AllayChestBlock.FACING).toYRot();
		begin(afterPeek ? OUT_PEEK : OUT);
		hold();    // face and place the model correctly on frame one
	}

	private void begin(int move) {
		this.move = move;
		this.ticks = 0;
		allay.setChestMove(move);
	}

	private void stop() {
		move = NONE;
		allay.setChestMove(NONE); // stops the animation — back to the brain
	}

	/** @return {@code true} while a move runs — the caller does nothing else */
	boolean tick() {
		if (move == NONE) {
			return false;
		}
		// Counted before the checks, so the first tick is 1: slip-in sound at 6, finish at 39.
		ticks++;
		hold();
		if (move == IN) {
			// Checked every tick, so a chest broken mid-move frees her at once.
			if (chest == null || !(allay.level().getBlockEntity(chest) instanceof AllayChestBlockEntity home)) {
				stop();      // chest gone — drop her in place
				return false;
			}
			if (ticks == IN_LEAD_TICKS) {
				home.playSlipIn();
			}
			if (ticks >= IN_DONE_TICKS) {
				// The move is cleared before tryAddOccupant runs, so she is no longer in a move
				// when added.
				stop();
				home.tryAddOccupant(allay);
			}
		}
		else if (ticks >= (move == OUT ? OUT_TICKS : OUT_PEEK_TICKS)) {
			stop();
		}
		return true;
	}

	/**
	 * Every tick of either move: pins her to the spot, stops any walking and
	 * locks her facing to the move's yaw with zero pitch.
	 */
	private void hold() {
		allay.setPos(spot.x, spot.y, spot.z);
		allay.setDeltaMovement(Vec3.ZERO);
		allay.getNavigation().stop();
		// Erase the walk target every tick so she doesn't walk off to it once the move ends.
		allay.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
		allay.setYRot(yaw);
		// The previous-tick rotations are set too, so rendering does not swing between old and new
		// facing.
		allay.yRotO = yaw;
		allay.yBodyRot = yaw;
		allay.yBodyRotO = yaw;
		allay.yHeadRot = yaw;
		allay.yHeadRotO = yaw;
		allay.setXRot(0);
	}
}
