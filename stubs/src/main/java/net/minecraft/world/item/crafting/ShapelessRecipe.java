// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;


/** A crafting recipe taking its ingredients in any order. */
public class ShapelessRecipe implements CraftingRecipe {
    private final String group;
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(String group, ItemStack result, List<Ingredient> ingredients) {
        this.group = group;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> left = new ArrayList<>();
        // Each ingredient in turn takes the first unclaimed item it accepts and never gives it
        // back, so an item two ingredients both accept can make this return false; Minecraft
        // searches every assignment of items to ingredients.
        for (int slot = 0; slot < input.size(); slot++) if (!input.getItem(slot).isEmpty()) left.add(input.getItem(slot));
        if (left.size() != ingredients.size()) return false;
        for (Ingredient ingredient : ingredients) {
            ItemStack match = left.stream().filter(ingredient).findFirst().orElse(null);
            if (match == null) return false;
            left.remove(match);
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    @Override
    public List<RecipeDisplay> display() {
        return List.of(new RecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
