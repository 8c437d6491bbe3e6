// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): the first's slots, then the second's. */
public class CompoundContainer implements Container {
    private final Container first;
    private final Container second;

    public CompoundContainer(Container first, Container second) {
        this.first = first;
        this.second = second;
    }

    /** Opening or closing the pair opens or closes both halves. */
    @Override
    public void startOpen(net.minecraft.world.entity.ContainerUser user) {
        first.startOpen(user);
        second.startOpen(user);
    }

    @Override
    public void stopOpen(net.minecraft.world.entity.ContainerUser user) {
        first.stopOpen(user);
        second.stopOpen(user);
    }

    public boolean contains(Container container) {
        return first == container || second == container;
    }

    public int getContainerSize() {
        return first.getContainerSize() + second.getContainerSize();
    }

    public boolean isEmpty() {
        return first.isEmpty() && second.isEmpty();
    }

    public ItemStack getItem(int slot) {
        return slot >= first.getContainerSize() ? second.getItem(slot - first.getContainerSize()) : first.getItem(slot);
    }

    public ItemStack removeItem(int slot, int amount) {
        return slot >= first.getContainerSize() ? second.removeItem(slot - first.getContainerSize(), amount)
                : first.removeItem(slot, amount);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return slot >= first.getContainerSize() ? second.removeItemNoUpdate(slot - first.getContainerSize())
                : first.removeItemNoUpdate(slot);
    }

    /**
     * No canPlaceItem override here, so every slot takes the interface default of true, whereas
     * Minecraft's CompoundContainer asks whichever half holds the slot.
     */
    public void setItem(int slot, ItemStack stack) {
        if (slot >= first.getContainerSize()) second.setItem(slot - first.getContainerSize(), stack);
        else first.setItem(slot, stack);
    }

    public int getMaxStackSize() {
        return first.getMaxStackSize();
    }

    public void setChanged() {
        first.setChanged();
        second.setChanged();
    }

    public boolean stillValid(Player player) {
        return first.stillValid(player) && second.stillValid(player);
    }

    public void clearContent() {
        first.clearContent();
        second.clearContent();
    }
}
