// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 main slots (the first 9 the hotbar, the selected one the main hand), then what is
 * worn: feet, legs, chest and head (36-39), and the off hand (40).
 */
public class Inventory implements net.minecraft.world.Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;
    public static final int NOT_FOUND_INDEX = -1;
    /** The worn slots, in their order after the main slots. */
    private static final EquipmentSlot[] WORN = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST,
            EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final NonNullList<ItemStack> worn = NonNullList.withSize(WORN.length, ItemStack.EMPTY);
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + WORN.length;
    }

    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < items.size()) return items.get(slot);
        return slot >= INVENTORY_SIZE && slot < getContainerSize() ? worn.get(slot - INVENTORY_SIZE) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) items.set(slot, stack);
        else if (slot >= INVENTORY_SIZE && slot < getContainerSize()) worn.set(slot - INVENTORY_SIZE, stack);
    }

    /** The slot holding what is in that equipment slot: the selected one for the main hand. */
    int slotOf(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return selected;
        for (int i = 0; i < WORN.length; i++) if (WORN[i] == slot) return INVENTORY_SIZE + i;
        return NOT_FOUND_INDEX;
    }

    /** The equipment slot the inventory slot stands for, or null for a slot that is only carried. */
    @javax.annotation.Nullable
    private EquipmentSlot equipmentSlotOf(int slot) {
        if (slot == selected) return EquipmentSlot.MAINHAND;
        return slot >= INVENTORY_SIZE ? WORN[slot - INVENTORY_SIZE] : null;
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
        for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY);
    }

    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) count += getItem(i).getCount();
        return count;
    }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty() && test.test(getItem(i))) return true;
        return false;
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return NOT_FOUND_INDEX;
    }

    /** The first slot with room for more of the stack: the main hand, the off hand, then the main slots. */
    public int getSlotWithRemainingSpace(ItemStack stack) {
        int offhand = slotOf(EquipmentSlot.OFFHAND);
        if (hasRemainingSpaceFor(getItem(selected), stack)) return selected;
        if (hasRemainingSpaceFor(getItem(offhand), stack)) return offhand;
        for (int i = 0; i < items.size(); i++) if (hasRemainingSpaceFor(items.get(i), stack)) return i;
        return NOT_FOUND_INDEX;
    }

    private static boolean hasRemainingSpaceFor(ItemStack in, ItemStack stack) {
        return !in.isEmpty() && in != stack && ItemStack.isSameItemSameComponents(in, stack) && in.getCount() < in.getMaxStackSize();
    }

    /** Puts the stack into matching stacks, then free slots; what fits leaves the given stack. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int slot;
        while (!stack.isEmpty() && (slot = getSlotWithRemainingSpace(stack)) != NOT_FOUND_INDEX) {
            ItemStack in = getItem(slot);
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

    /**
     * Ticks each carried stack's item, as the player does once a tick; a stack in a hand or worn
     * is told its equipment slot.
     */
    public void tick() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel server) {
                stack.getItem().inventoryTick(stack, server, player, equipmentSlotOf(slot));
            }
        }
    }

    /** Saves each slot that holds something under its slot number, as the player's file keeps it. */
    public void save(net.minecraft.world.level.storage.ValueOutput output) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) output.store(String.valueOf(slot), ItemStack.CODEC, getItem(slot));
        }
    }

    /** Fills the slots from what {@link #save} wrote; the others are emptied. */
    public void load(net.minecraft.world.level.storage.ValueInput input) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, input.read(String.valueOf(slot), ItemStack.CODEC).orElse(ItemStack.EMPTY));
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
