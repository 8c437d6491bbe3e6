// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;


/** A recipe cooked in a furnace, a smoker, a blast furnace or on a campfire: one input, one result. */
public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final String group;
    private final Ingredient input;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    protected AbstractCookingRecipe(String group, Ingredient input, ItemStack result, float experience, int cookingTime) {
        this.group = group;
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) {
        return this.input.test(input.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput input) {
        return result.copy();
    }

    public Ingredient input() {
        return input;
    }

    public int cookingTime() {
        return cookingTime;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    @Override
    public List<RecipeDisplay> display() {
        // Only the result is shown here, while Minecraft's furnace display also carries the input,
        // any fuel, the station, the cooking time and the experience.
        return List.of(new RecipeDisplay(new SlotDisplay.ItemStackSlotDisplay(result)));
    }
}
