// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A plain container of a fixed number of slots. */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;
    /**
     * Nothing in this stub assigns it, so it stays null and setChanged tells no one, whereas
     * Minecraft's SimpleContainer fills it through addListener.
     */
    private List<ContainerListener> listeners;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    /** The non-empty stacks, each saved as a compound, in slot order. */
    public net.minecraft.nbt.ListTag createTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                ItemStack.CODEC.encodeStart(registries.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE), stack)
                        .result().ifPresent(list::add);
            }
        }
        return list;
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    /** Takes every stack out, leaving the container empty. */
    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) out.add(items.get(slot));
            items.set(slot, ItemStack.EMPTY);
        }
        setChanged();
        return out;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    /** Takes up to {@code amount} of the item from anywhere in the container. */
    public ItemStack removeItemType(Item item, int amount) {
        ItemStack out = new ItemStack(item, 0);
        for (int slot = items.size() - 1; slot >= 0 && out.getCount() < amount; slot--) {
            ItemStack stack = items.get(slot);
            if (stack.is(item)) {
                int take = Math.min(amount - out.getCount(), stack.getCount());
                ItemStack split = stack.split(take);
                if (out.getCount() == 0) out = split;
                else out.grow(take);
            }
        }
        if (!out.isEmpty()) setChanged();
        return out;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // A slot out of range gives EMPTY through getItem in this stub, unlike Minecraft, which
        // reads the list directly and throws.
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // A slot out of range is ignored in this stub, unlike Minecraft, where the list set
        // throws.
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }

    /** Puts the stack in: onto matching stacks first, then into empty slots. Returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int slot = 0; slot < size && !rest.isEmpty(); slot++) {
            ItemStack here = items.get(slot);
            if (!here.isEmpty() && ItemStack.isSameItemSameComponents(here, rest)) {
                int room = Math.min(getMaxStackSize(here), here.getMaxStackSize()) - here.getCount();
                int move = Math.min(room, rest.getCount());
                if (move > 0) {
                    here.grow(move);
                    rest.shrink(move);
                    setChanged();
                }
            }
        }
        for (int slot = 0; slot < size && !rest.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, rest.split(getMaxStackSize(rest)));
                setChanged();
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack here : items) {
            if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < here.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setChanged() {
        if (listeners != null) for (ContainerListener listener : listeners) listener.containerChanged(this);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public String toString() {
        // Lists every slot, empty ones included, whereas Minecraft's SimpleContainer lists only
        // the non-empty stacks.
        return items.toString();
    }
}
