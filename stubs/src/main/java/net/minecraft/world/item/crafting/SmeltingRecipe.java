// Stand-in for Minecraft: a furnace's recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe a furnace cooks: one input into one result. */
public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(String group, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(group, input, result, experience, cookingTime);
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        return RecipeSerializer.SMELTING_RECIPE;
    }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
