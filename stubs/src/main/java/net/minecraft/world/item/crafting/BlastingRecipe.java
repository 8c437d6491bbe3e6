// Stand-in for Minecraft: a blast furnace's recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe a blast furnace cooks: one input into one result. */
public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(String group, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(group, input, result, experience, cookingTime);
    }

    @Override
    public RecipeSerializer<BlastingRecipe> getSerializer() {
        return RecipeSerializer.BLASTING_RECIPE;
    }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() {
        return RecipeType.BLASTING;
    }
}
