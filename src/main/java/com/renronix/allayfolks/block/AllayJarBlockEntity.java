package com.renronix.allayfolks.block;

import com.renronix.allayfolks.item.AllayJarItem;
import com.renronix.allayfolks.item.ItemNbt;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The creature inside a placed jar, kept as its entity data. Clients get it in the update tag,
 * so the renderer can show who is inside.
 */
public class AllayJarBlockEntity extends BlockEntity {
    /** Key of the entity data, in saves and in the update tag. */
    private static final String ALLAY_TAG = "Allay";

    private CompoundTag allayData = new CompoundTag();

    public AllayJarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntityTypes.ALLAY_JAR.get(), pos, state);
    }

    public void setAllayData(CompoundTag data) {
        allayData = data.copy();
        setChanged();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The stored entity data; empty when the jar holds nothing. */
    public CompoundTag getAllayData() {
        return allayData;
    }

    /** The stored creature's entity type id, or "" when there is none. */
    public String getAllayId() {
        return allayData.getStringOr("id", "");
    }

    /** Breaking the jar hands back the filled jar, creature and all. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null && !level.isClientSide() && !allayData.isEmpty()) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
                    AllayJarItem.filledWith(allayData.copy()));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        tag.put(ALLAY_TAG, allayData.copy());
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        allayData = ItemNbt.all(input).getCompoundOrEmpty(ALLAY_TAG);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put(ALLAY_TAG, allayData.copy());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
