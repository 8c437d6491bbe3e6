/*
 * Checks the braided vine's chain behaviour through canSurvive and updateShape on held states. A
 * vine needs stone or another vine directly above it to survive. The TIP property is false when a
 * vine reports another vine below it and true when it reports air below. Losing the block above
 * turns the vine into air.
 */
package com.renronix.allayfolks.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A braided vine hangs like a chain: only its lowest block is a tip, and it needs holding up. */
class BraidedVineBlockTest {
    private final BlockWorld world = new BlockWorld();
    /**
     * `top` is four above the stone, so nothing holds a vine there until stone is placed above it.
     */
    private final BlockPos top = world.origin.above(3);

    @Test
    void onlyTheLowestVineIsATip() {
        BlockState vine = ModBlocks.BRAIDED_VINE.get().defaultBlockState();
        world.level.setBlock(top.above(), Blocks.STONE.defaultBlockState(), 3);
        world.level.setBlock(top, vine, 3);
        world.level.setBlock(top.below(), vine, 3);
        // The upper one hears of the vine below it; the lower one of the air below it.
        BlockState upper = vine.updateShape(world.level, world.level, top, Direction.DOWN, top.below(), vine,
                RandomSource.create());
        // The lower vine's neighbour below is air, so it becomes the tip.
        BlockState lower = vine.updateShape(world.level, world.level, top.below(), Direction.DOWN, top.below(2),
                Blocks.AIR.defaultBlockState(), RandomSource.create());
        assertFalse(upper.getValue(BraidedVineBlock.TIP));
        assertTrue(lower.getValue(BraidedVineBlock.TIP));
    }

    @Test
    void itHangsFromStoneOrVineButNotFromNothing() {
        BlockState vine = ModBlocks.BRAIDED_VINE.get().defaultBlockState();
        // Nothing has been placed above `top` yet, so a vine there cannot survive.
        assertFalse(vine.canSurvive(world.level, top));
        world.level.setBlock(top.above(), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(vine.canSurvive(world.level, top));
        world.level.setBlock(top, vine, 3);
        // The vine now at `top` is the only thing above `top.below()`, so it alone holds the next
        // one.
        assertTrue(vine.canSurvive(world.level, top.below()), "a vine holds the next one");

        world.level.setBlock(top.above(), Blocks.AIR.defaultBlockState(), 3);
        // An UP update reporting air turns the held vine state into air.
        assertTrue(vine.updateShape(world.level, world.level, top, Direction.UP, top.above(),
                Blocks.AIR.defaultBlockState(), RandomSource.create()).isAir(), "cut loose, it falls");
    }
}
