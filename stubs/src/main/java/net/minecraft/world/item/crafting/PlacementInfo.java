// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.List;


/** The ingredients a recipe places into a grid, or none when it can't be placed. */
public final class PlacementInfo {
    public static final PlacementInfo NOT_PLACEABLE = new PlacementInfo(List.of());

    private final List<Ingredient> ingredients;

    private PlacementInfo(List<Ingredient> ingredients) {
        this.ingredients = List.copyOf(ingredients);
    }

    public static PlacementInfo create(Ingredient ingredient) {
        return ingredient.isEmpty() ? NOT_PLACEABLE : new PlacementInfo(List.of(ingredient));
    }

    public static PlacementInfo create(List<Ingredient> ingredients) {
        return ingredients.isEmpty() || ingredients.stream().anyMatch(Ingredient::isEmpty)
                ? NOT_PLACEABLE : new PlacementInfo(ingredients);
    }

    public List<Ingredient> ingredients() {
        return ingredients;
    }

    public boolean isImpossibleToPlace() {
        return ingredients.isEmpty();
    }
}
