// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A player's 36 main slots (the first 9 the hotbar) and the selected hotbar slot. */
public class Inventory implements net.minecraft.world.Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int NOT_FOUND_INDEX = -1;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getContainerSize() {
        return INVENTORY_SIZE;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        return stack.split(count);
    }

    public void setSelectedSlot(int slot) {
        if (slot >= 0 && slot < SELECTION_SIZE) selected = slot;
    }

    public void clearContent() {
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
    }

    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : items) if (stack.is(item)) count += stack.getCount();
        return count;
    }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        return items.stream().anyMatch(s -> !s.isEmpty() && test.test(s));
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack in = items.get(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize()) return i;
        }
        return NOT_FOUND_INDEX;
    }

    /** Puts the stack into matching stacks, then free slots; what fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int slot;
        while (!stack.isEmpty() && (slot = getSlotWithRemainingSpace(stack)) != NOT_FOUND_INDEX) {
            ItemStack in = items.get(slot);
            int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
            in.grow(moved);
            stack.shrink(moved);
        }
        while (!stack.isEmpty() && (slot = getFreeSlot()) != NOT_FOUND_INDEX) {
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(slot, stack.split(moved));
        }
        return stack.isEmpty();
    }

    public boolean add(int slot, ItemStack stack) {
        if (slot == NOT_FOUND_INDEX) return add(stack);
        if (getItem(slot).isEmpty()) {
            setItem(slot, stack.copyAndClear());
            return true;
        }
        return false;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /** Takes that very stack out of the slot that holds it. */
    public void removeItem(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (getItem(slot) == stack) {
                setItem(slot, ItemStack.EMPTY);
                return;
            }
        }
    }

    /** Ticks each carried stack's item, as the player's inventory does once a tick. */
    public void tick() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel server) {
                stack.getItem().inventoryTick(stack, server, player, null);
            }
        }
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return this.player == player && player.isAlive();
    }

    /**
     * Counts the matching items here, in the carried stack and in the crafting slots, and unless
     * {@code onlyCount} takes up to {@code max} of them away. Returns how many were found (or taken).
     */
    public int clearOrCountMatchingItems(java.util.function.Predicate<ItemStack> test, boolean onlyCount, int max,
                                         net.minecraft.world.Container craftSlots) {
        int done = 0;
        for (int slot = 0; slot < getContainerSize(); slot++) done += clearOrCount(getItem(slot), test, onlyCount, max - done);
        for (int slot = 0; slot < craftSlots.getContainerSize(); slot++) {
            done += clearOrCount(craftSlots.getItem(slot), test, onlyCount, max - done);
        }
        done += clearOrCount(player.containerMenu.getCarried(), test, onlyCount, max - done);
        return done;
    }

    private static int clearOrCount(ItemStack stack, java.util.function.Predicate<ItemStack> test, boolean onlyCount, int left) {
        if (stack.isEmpty() || !test.test(stack)) return 0;
        int n = onlyCount ? stack.getCount() : Math.min(left, stack.getCount());
        if (!onlyCount) stack.shrink(n);
        return n;
    }
}
