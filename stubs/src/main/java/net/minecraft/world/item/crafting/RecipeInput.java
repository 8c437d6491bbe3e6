// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** What a recipe is matched against: a few item slots. */
public interface RecipeInput {
    ItemStack getItem(int slot);

    int size();

    default boolean isEmpty() {
        for (int slot = 0; slot < size(); slot++) if (!getItem(slot).isEmpty()) return false;
        return true;
    }
}
