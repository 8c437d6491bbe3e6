// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's, opening it powers no redstone.
 */
public class TrappedChestBlockEntity extends ChestBlockEntity {
    public static final BlockEntityType<TrappedChestBlockEntity> TYPE = new BlockEntityType<>(TrappedChestBlockEntity::new);

    public TrappedChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
