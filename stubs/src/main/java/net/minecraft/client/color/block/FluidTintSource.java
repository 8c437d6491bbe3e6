// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Gives a fluid's tint at a spot. */
public interface FluidTintSource {
    int colorInWorld(FluidState fluid, BlockState block, ClientLevel level, BlockPos pos);
}
