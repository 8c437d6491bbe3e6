// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Slot list helpers for containers. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits up to {@code amount} off the stack in the slot. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }

    /** Takes the whole stack out of the slot. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Writes the non-empty stacks under "Items", each with its "Slot". */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putByte("Slot", (byte) slot);
            net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
            one.store("Item", ItemStack.CODEC, stack);
            if (one.get("Item") instanceof net.minecraft.nbt.CompoundTag saved) entry.merge(saved);
            list.add(entry);
        }
        if (!list.isEmpty() || alwaysPutTag) {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.put("Items", list);
            output.store(tag);
        }
    }

    /** Reads "Items" back into their slots. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        net.minecraft.nbt.ListTag list = input.asTag().getListOrEmpty("Items");
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.getCompoundOrEmpty(i);
            int slot = entry.getByteOr("Slot", (byte) 0) & 255;
            if (slot >= items.size()) continue;
            net.minecraft.nbt.CompoundTag holder = new net.minecraft.nbt.CompoundTag();
            holder.put("Item", entry);
            holder.read("Item", ItemStack.CODEC).ifPresent(stack -> items.set(slot, stack));
        }
    }
}
