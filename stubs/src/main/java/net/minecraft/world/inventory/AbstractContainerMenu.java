// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A menu: slots over containers, a few synced ints, and the stack the player carries on the
 * cursor. Clicks move stacks between slots and the cursor.
 */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    /**
     * Never read or changed in this stub, while Minecraft counts changes in it so incoming clicks
     * can be checked against the menu's state.
     */
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    /** The player's 27 inventory slots and 9 hotbar slots, the hotbar 58 below the top row. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, column + row * 9 + 9, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) addSlot(new Slot(inventory, column, left + column * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> items = NonNullList.create();
        for (Slot slot : slots) items.add(slot.getItem());
        return items;
    }

    /** Takes the data slots' values from the same menu on the other side, as the container packets carry them. */
    public void copyDataFrom(AbstractContainerMenu other) {
        for (int i = 0; i < Math.min(dataSlots.size(), other.dataSlots.size()); i++) {
            if (dataSlots.get(i).get() != other.dataSlots.get(i).get()) setData(i, other.dataSlots.get(i).get());
        }
    }

    public void setData(int index, int value) {
        dataSlots.get(index).set(value);
    }

    /** Sends changed slots and data to the client; nothing goes over a wire here. */
    public void broadcastChanges() {
        // Only data slots are looked at, and their flags are cleared with the result unused; slot
        // contents are not tracked at all in this stub.
        for (DataSlot slot : dataSlots) slot.checkAndClearUpdateFlag();
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        return true;
    }

    /** Closing the menu gives the carried stack back to the player. */
    public void removed(Player player) {
        // This stub always puts the carried stack back, whereas Minecraft drops it instead when
        // the player is dead or has disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(slot));
        }
    }

    /** A click on a slot (or outside, -999) with a mouse button, the way the input says. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> clickSwap(slotId, button, player);
            case CLONE -> {
                if (player.hasInfiniteMaterials() && carried.isEmpty() && slotId >= 0 && slots.get(slotId).hasItem()) {
                    ItemStack here = slots.get(slotId).getItem();
                    setCarried(here.copyWithCount(here.getMaxStackSize()));
                }
            }
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int count = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(count, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            // One forward pass that ignores the button; Minecraft makes two passes, taking from
            // partly filled stacks before full ones, and walks the slots backwards for button 1.
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                for (Slot slot : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried)
                            && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)) {
                        ItemStack taken = slot.safeTake(slot.getItem().getCount(),
                                carried.getMaxStackSize() - carried.getCount(), player);
                        carried.grow(taken.getCount());
                    }
                }
            }
            // Dragging a stack across slots does nothing in this stub; Minecraft spreads the
            // carried stack over the dragged slots.
            case QUICK_CRAFT -> {
            }
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (button == 0) {
                    player.drop(carried, true);
                    setCarried(ItemStack.EMPTY);
                } else {
                    player.drop(carried.split(1), true);
                }
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int count = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                setCarried(slot.safeTake(count, Integer.MAX_VALUE, player));
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    setCarried(slot.safeInsert(carried, button == 0 ? carried.getCount() : 1));
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack was = here;
                    slot.setByPlayer(carried);
                    setCarried(was);
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        slot.setChanged();
    }

    /** Swaps the slot with a hotbar slot (button 0-8) or the offhand (40). */
    private void clickSwap(int slotId, int button, Player player) {
        if (slotId < 0) return;
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack hotbar = inventory.getItem(button);
        ItemStack here = slot.getItem();
        if (hotbar.isEmpty() && here.isEmpty()) return;
        if (hotbar.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, here);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, here);
            }
        } else if (here.isEmpty()) {
            if (slot.mayPlace(hotbar)) {
                int max = slot.getMaxStackSize(hotbar);
                if (hotbar.getCount() > max) slot.setByPlayer(hotbar.split(max));
                else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(hotbar);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(hotbar) && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) {
            slot.setByPlayer(hotbar);
            inventory.setItem(button, here);
            slot.onTake(player, here);
        }
    }

    /**
     * Shift-click: a stack in the first {@code size} slots goes to the player's slots after them,
     * any other into the slots from {@code start} (inclusive) to {@code end} (exclusive).
     */
    protected ItemStack moveSlotStack(int index, int size, int start, int end) {
        // moveSlotStack is not part of Minecraft's AbstractContainerMenu; the menus in these stubs
        // build their quickMoveStack on it.
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < size) {
            if (!moveItemStackTo(stack, size, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, start, end, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    /**
     * Moves the stack into the slots from {@code start} (inclusive) to {@code end} (exclusive):
     * onto matching stacks first, then into empty slots. True if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
