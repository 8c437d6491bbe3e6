// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that is a container (a chest, a barrel, a furnace). */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the player may open it (a lock would say no; there are no locks here). */
    public boolean canOpen(Player player) {
        return true;
    }
}
