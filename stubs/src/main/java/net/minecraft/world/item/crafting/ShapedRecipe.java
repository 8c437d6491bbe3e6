// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;


/** A crafting recipe with its ingredients laid out in a pattern. */
public class ShapedRecipe implements CraftingRecipe {
    private final String group;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStack result;

    public ShapedRecipe(String group, int width, int height, List<Optional<Ingredient>> ingredients, ItemStack result) {
        this.group = group;
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // The grid must be exactly the pattern's size, and the pattern is never tried mirrored.
        // Minecraft also matches a left-right mirror, and it matches against an input whose empty
        // edges have already been trimmed.
        if (input.width() != width || input.height() != height) return false;
        for (int slot = 0; slot < ingredients.size(); slot++) {
            ItemStack stack = input.getItem(slot);
            boolean fits = ingredients.get(slot).map(ingredient -> ingredient.test(stack)).orElse(stack.isEmpty());
            if (!fits) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new RecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result)));
    }

    /** The pattern's cells, row by row; an empty cell is empty. */
    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
