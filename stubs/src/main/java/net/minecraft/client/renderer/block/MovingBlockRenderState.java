// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A block drawn away from its grid spot, lit as if it stood at blockPos. */
public class MovingBlockRenderState {
    public BlockPos randomSeedPos = BlockPos.ZERO;
    public BlockPos blockPos = BlockPos.ZERO;
    @Nullable
    public BlockState blockState;
    @Nullable
    public Holder<Biome> biome;
    @Nullable
    public CardinalLighting cardinalLighting;
    @Nullable
    public LevelLightEngine lightEngine;
}
