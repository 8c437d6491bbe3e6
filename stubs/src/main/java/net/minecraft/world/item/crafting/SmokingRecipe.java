// Stand-in for Minecraft: a smoker's recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** A recipe a smoker cooks: one input into one result. */
public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(String group, Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(group, input, result, experience, cookingTime);
    }

    @Override
    public RecipeSerializer<SmokingRecipe> getSerializer() {
        return RecipeSerializer.SMOKING_RECIPE;
    }

    @Override
    public RecipeType<AbstractCookingRecipe> getType() {
        return RecipeType.SMOKING;
    }
}
