// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.DataFiles;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private RecipeMap recipes = RecipeMap.create(List.of());

    /** Puts these recipes in place of the ones known. */
    public void replaceRecipes(Collection<RecipeHolder<?>> recipes) {
        this.recipes = RecipeMap.create(recipes);
    }

    /**
     * The recipes of the data (data/<ns>/recipe/**.json): the cooking kinds (smelting, blasting,
     * smoking, campfire cooking) and shaped and shapeless crafting, with items named by id; any
     * other kind goes to warn and is left out.
     */
    public static List<RecipeHolder<?>> read(DataFiles data, Consumer<String> warn) {
        List<RecipeHolder<?>> read = new ArrayList<>();
        data.json("recipe").forEach((id, texts) -> {
            JsonObject json = JsonParser.parseString(texts.get(texts.size() - 1)).getAsJsonObject();
            String type = json.get("type").getAsString();
            String group = json.has("group") ? json.get("group").getAsString() : "";
            Recipe<?> recipe;
            switch (type) {
                case "minecraft:smelting", "minecraft:blasting", "minecraft:smoking", "minecraft:campfire_cooking" -> {
                    Ingredient input = ingredient(json.get("ingredient"));
                    ItemStack made = result(json);
                    float experience = json.has("experience") ? json.get("experience").getAsFloat() : 0F;
                    // Here every cooking kind defaults to 200 ticks, while in Minecraft only
                    // smelting defaults to 200 and blasting, smoking and campfire cooking default
                    // to 100.
                    int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200;
                    recipe = switch (type) {
                        case "minecraft:blasting" -> new BlastingRecipe(group, input, made, experience, time);
                        case "minecraft:smoking" -> new SmokingRecipe(group, input, made, experience, time);
                        case "minecraft:campfire_cooking" -> new CampfireCookingRecipe(group, input, made, experience, time);
                        default -> new SmeltingRecipe(group, input, made, experience, time);
                    };
                }
                case "minecraft:crafting_shaped" -> {
                    List<String> pattern = json.getAsJsonArray("pattern").asList().stream().map(JsonElement::getAsString).toList();
                    JsonObject key = json.getAsJsonObject("key");
                    int width = pattern.get(0).length();
                    List<Optional<Ingredient>> cells = new ArrayList<>();
                    for (String row : pattern) {
                        for (char c : row.toCharArray()) {
                            cells.add(c == ' ' ? Optional.empty() : Optional.of(ingredient(key.get(String.valueOf(c)))));
                        }
                    }
                    recipe = new ShapedRecipe(group, width, pattern.size(), cells, result(json));
                }
                case "minecraft:crafting_shapeless" -> {
                    List<Ingredient> ingredients = new ArrayList<>();
                    for (JsonElement ingredient : json.getAsJsonArray("ingredients")) ingredients.add(ingredient(ingredient));
                    recipe = new ShapelessRecipe(group, result(json), ingredients);
                }
                default -> {
                    warn.accept("recipe " + id + ": the stand-in reads no " + type + " recipe");
                    return;
                }
            }
            read.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        });
        return read;
    }

    /** An ingredient: one item id, or a list of them (any one will do). */
    private static Ingredient ingredient(JsonElement json) {
        List<Item> items = new ArrayList<>();
        // Each entry is parsed as an item id, so a "#"-prefixed tag, which Minecraft's ingredient
        // format accepts, is not read as a tag here.
        for (JsonElement item : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            items.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.getAsString())));
        }
        return Ingredient.of(items.toArray(Item[]::new));
    }

    private static ItemStack result(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        // Only the result's id and count are read, so any components the result declares, which
        // Minecraft applies, are dropped.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(result.get("id").getAsString())),
                result.has("count") ? result.get("count").getAsInt() : 1);
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return recipes.values().stream().filter(holder -> holder.id().equals(key)).findFirst();
    }

    /** The first recipe of the type that the input matches. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input,
                                                                                                 Level level) {
        for (RecipeHolder<T> holder : recipes.byType(type)) {
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    /** A look-up of the recipes of one type, asked again and again (a furnace's). */
    public static <I extends RecipeInput, T extends Recipe<I>> CachedCheck<I, T> createCheck(RecipeType<T> type) {
        // This check remembers no recipe between calls and searches all recipes of the type each
        // time, while Minecraft's check tries the last recipe it found first.
        return (input, level) -> level.recipeAccess().getRecipeFor(type, input, level);
    }

    @FunctionalInterface
    public interface CachedCheck<I extends RecipeInput, T extends Recipe<?>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, ServerLevel level);
    }
}
