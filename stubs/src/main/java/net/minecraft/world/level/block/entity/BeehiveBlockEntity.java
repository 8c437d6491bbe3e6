// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

public class BeehiveBlockEntity extends BlockEntity {
    public static final BlockEntityType<BeehiveBlockEntity> TYPE = new BlockEntityType<>(BeehiveBlockEntity::new);

    public BeehiveBlockEntity(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super(TYPE, pos, state);
    }
}
