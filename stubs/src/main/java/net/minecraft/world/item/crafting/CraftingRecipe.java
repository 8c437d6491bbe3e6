// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

/** A recipe made at a crafting table. */
public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }
}
