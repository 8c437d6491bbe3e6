// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A shulker box's inside: 27 slots, opened with its own menu. */
public class ShulkerBoxBlockEntity extends BaseContainerBlockEntity {
    /**
     * Unlike Minecraft's shulker box block entity, this one keeps no dye colour, opener count or
     * lid animation: only 27 slots.
     */
    public static final BlockEntityType<ShulkerBoxBlockEntity> TYPE = new BlockEntityType<>(ShulkerBoxBlockEntity::new);
    private final net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items =
            net.minecraft.core.NonNullList.withSize(27, net.minecraft.world.item.ItemStack.EMPTY);

    public ShulkerBoxBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    @Override
    protected net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() {
        return items;
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory) {
        return new net.minecraft.world.inventory.ShulkerBoxMenu(containerId, inventory, this);
    }

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.shulkerBox");
    }
}
