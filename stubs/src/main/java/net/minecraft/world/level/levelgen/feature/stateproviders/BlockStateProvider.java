// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;


/** Gives the block a feature places at a spot. */
public abstract class BlockStateProvider {
    public abstract BlockState getState(LevelReader level, RandomSource random, BlockPos pos);
}
