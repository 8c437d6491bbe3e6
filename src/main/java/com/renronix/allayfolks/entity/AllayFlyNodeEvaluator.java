package com.renronix.allayfolks.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.FlyNodeEvaluator;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;

/**
 * A {@link FlyNodeEvaluator} for Allays. Same as {@link FlyNodeEvaluator}, except
 * that open nodes in soft plants (see {@link #isSoftPlant}) count as
 * {@link PathType#DAMAGING_IN_NEIGHBOR}, so paths avoid flying through them.
 *
 * @see FlyNodeEvaluator
 */
public class AllayFlyNodeEvaluator extends FlyNodeEvaluator {
	@Override
	public PathType getPathType(
		PathfindingContext context, int x, int y, int z) {
		// Only nodes the base evaluator finds OPEN are reclassified; every other type passes
		// through unchanged.
		PathType original = super.getPathType(context, x, y, z);
		return original == PathType.OPEN && isSoftPlant(
			context.getBlockState(new BlockPos(x, y, z)))
			? PathType.DAMAGING_IN_NEIGHBOR : original;
	}

	/**
	 * Whether the state is a dry, non-solid plant other than a crop or stem: anything
	 * {@link BlockTags#REPLACEABLE_BY_TREES} except air, flowers, saplings, or any
	 * {@link VegetationBlock}.
	 */
	public static boolean isSoftPlant(BlockState state) {
		// Blocks holding any fluid, and solid blocks, never count as soft plants.
		if (state.getFluidState()
		         .isEmpty() && !state.isSolid()) {
			// Crops and stems are ruled out first, so they stay out even where a later test would
			// match them.
			return !(state.getBlock() instanceof CropBlock) && !(state.getBlock() instanceof StemBlock) ?
				(state.is(BlockTags.REPLACEABLE_BY_TREES) && !state.isAir()) ||
					state.is(BlockTags.FLOWERS) || state.is(BlockTags.SMALL_FLOWERS) ||
					state.is(BlockTags.SAPLINGS) ||
					state.getBlock() instanceof VegetationBlock : false;
		} else {
			return false;
		}
	}
}
