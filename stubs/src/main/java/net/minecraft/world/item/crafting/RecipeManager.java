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
     * The recipes of the data (data/<ns>/recipe/**.json); a kind the stand-in can't read yet (only
     * smelting, of items named by id) goes to warn and is left out.
     */
    public static List<RecipeHolder<?>> read(DataFiles data, Consumer<String> warn) {
        List<RecipeHolder<?>> read = new ArrayList<>();
        data.json("recipe").forEach((id, texts) -> {
            JsonObject json = JsonParser.parseString(texts.get(texts.size() - 1)).getAsJsonObject();
            String type = json.get("type").getAsString();
            if (!type.equals("minecraft:smelting")) {
                warn.accept("recipe " + id + ": the stand-in reads no " + type + " recipe");
                return;
            }
            List<Item> input = new ArrayList<>();
            JsonElement ingredient = json.get("ingredient");
            for (JsonElement item : ingredient.isJsonArray() ? ingredient.getAsJsonArray().asList() : List.of(ingredient)) {
                input.add(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.getAsString())));
            }
            JsonObject result = json.getAsJsonObject("result");
            ItemStack made = new ItemStack(
                    BuiltInRegistries.ITEM.getValue(Identifier.parse(result.get("id").getAsString())),
                    result.has("count") ? result.get("count").getAsInt() : 1);
            read.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), new SmeltingRecipe(
                    json.has("group") ? json.get("group").getAsString() : "",
                    Ingredient.of(input.toArray(Item[]::new)), made,
                    json.has("experience") ? json.get("experience").getAsFloat() : 0F,
                    json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200)));
        });
        return read;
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
        return (input, level) -> level.recipeAccess().getRecipeFor(type, input, level);
    }

    @FunctionalInterface
    public interface CachedCheck<I extends RecipeInput, T extends Recipe<?>> {
        Optional<RecipeHolder<T>> getRecipeFor(I input, ServerLevel level);
    }
}
