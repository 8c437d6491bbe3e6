// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity that is a container (a chest, a barrel, a furnace). */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, net.minecraft.world.MenuProvider {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Whether the player may open it (a lock would say no; there are no locks here). */
    public boolean canOpen(Player player) {
        return true;
    }

    /** The container's slots. */
    protected abstract net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems();

    protected abstract net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory);

    protected abstract net.minecraft.network.chat.Component getDefaultName();

    /**
     * Always the default name here; Minecraft's container shows a custom name first when one is
     * set.
     */
    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return getDefaultName();
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId,
            net.minecraft.world.entity.player.Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    @Override
    public int getContainerSize() {
        return getItems().size();
    }

    @Override
    public boolean isEmpty() {
        for (net.minecraft.world.item.ItemStack stack : getItems()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack getItem(int slot) {
        // A slot out of range gives an empty stack here, where Minecraft's version reads the list
        // directly and throws.
        return slot >= 0 && slot < getItems().size() ? getItems().get(slot) : net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public net.minecraft.world.item.ItemStack removeItem(int slot, int amount) {
        net.minecraft.world.item.ItemStack taken = net.minecraft.world.ContainerHelper.removeItem(getItems(), slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public net.minecraft.world.item.ItemStack removeItemNoUpdate(int slot) {
        return net.minecraft.world.ContainerHelper.takeItem(getItems(), slot);
    }

    @Override
    public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
        // A slot out of range is silently ignored here, where Minecraft's version throws.
        if (slot < 0 || slot >= getItems().size()) return;
        getItems().set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getItems().size(); slot++) getItems().set(slot, net.minecraft.world.item.ItemStack.EMPTY);
    }

    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        net.minecraft.world.ContainerHelper.saveAllItems(output, getItems());
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        clearContent();
        net.minecraft.world.ContainerHelper.loadAllItems(input, getItems());
    }
}
