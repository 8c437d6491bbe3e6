// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

/** How a kind of recipe is read and written; here only a registry entry. */
public interface RecipeSerializer<T> {
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped");
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless");
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting");
    RecipeSerializer<BlastingRecipe> BLASTING_RECIPE = register("blasting");
    RecipeSerializer<SmokingRecipe> SMOKING_RECIPE = register("smoking");
    RecipeSerializer<CampfireCookingRecipe> CAMPFIRE_COOKING_RECIPE = register("campfire_cooking");

    static <T> RecipeSerializer<T> register(String name) {
        RecipeSerializer<T> serializer = new RecipeSerializer<>() {
            @Override
            public String toString() {
                return name;
            }
        };
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.RECIPE_SERIALIZER,
                net.minecraft.resources.Identifier.withDefaultNamespace(name), serializer);
    }
}
