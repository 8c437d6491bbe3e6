// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** The older item handler: slots of item stacks. */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    boolean isItemValid(int slot, ItemStack stack);
}
