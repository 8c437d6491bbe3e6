// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;


/** One item, as a furnace's input. */
public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    @Override
    public ItemStack getItem(int slot) {
        if (slot != 0) throw new IllegalArgumentException("No item for index " + slot);
        return item;
    }

    @Override
    public int size() {
        return 1;
    }
}
