package com.renronix.allayfolks.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.storage.ValueInput;

/**
 * Item stacks to and from NBT, and the few item-data questions the mod asks.
 */
public final class ItemNbt {
    private ItemNbt() {}

    /** Everything the input holds, as one compound (a copy). */
    public static CompoundTag all(ValueInput input) {
        return input.asTag().copy();
    }

    /** The stack saved in the tag, or nothing if the tag holds no readable stack. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, CompoundTag tag) {
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    /** The stack saved in the tag; EMPTY for an empty or unreadable tag. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? ItemStack.EMPTY : parse(registries, tag).orElse(ItemStack.EMPTY);
    }

    /** The stack as NBT; an empty stack saves as an empty compound. */
    public static Tag save(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) return new CompoundTag();
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .result().orElseGet(CompoundTag::new);
    }

    /** Writes the non-empty stacks under "Items", each with its "Slot". */
    public static CompoundTag saveAllItems(CompoundTag tag, List<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            if (save(stack, registries) instanceof CompoundTag entry) {
                entry.putByte("Slot", (byte) slot);
                list.add(entry);
            }
        }
        tag.put("Items", list);
        return tag;
    }

    /** Reads "Items" back into their slots; slots not in the tag are left as they are. */
    public static void loadAllItems(CompoundTag tag, List<ItemStack> items, HolderLookup.Provider registries) {
        ListTag list = tag.getListOrEmpty("Items");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            int slot = entry.getByteOr("Slot", (byte) 0) & 255;
            if (slot < items.size()) {
                CompoundTag stack = entry.copy();
                stack.remove("Slot");
                items.set(slot, parseOptional(registries, stack));
            }
        }
    }

    /** The stack's custom data (a copy; empty when it has none). */
    public static CompoundTag customData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** Whether the stack's custom data holds the key. */
    public static boolean has(ItemStack stack, String key) {
        return customData(stack).contains(key);
    }

    /** Puts the container's stacks into the item as its contents. */
    public static void saveContents(ItemStack stack, Container container) {
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            items.add(container.getItem(slot).copy());
        }
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }
}
