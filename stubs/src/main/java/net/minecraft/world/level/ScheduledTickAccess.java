// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

/** Where block ticks can be scheduled. */
public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);
}
