// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Tells clients about a block entity's data. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, BlockEntity blockEntity) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity be) {
        return new ClientboundBlockEntityDataPacket(be.getBlockPos(), be.getType(), be);
    }
    public BlockPos getPos() { return pos; }
    public BlockEntityType<?> getType() { return type; }
}
