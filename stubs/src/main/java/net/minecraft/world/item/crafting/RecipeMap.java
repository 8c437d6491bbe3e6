// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The recipes known, by type. */
public final class RecipeMap {
    private final List<RecipeHolder<?>> values;

    private RecipeMap(List<RecipeHolder<?>> values) {
        this.values = values;
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        List<RecipeHolder<?>> values = new ArrayList<>();
        recipes.forEach(values::add);
        return new RecipeMap(List.copyOf(values));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        // In this stub each call scans all recipes into a new, modifiable list, whereas Minecraft
        // returns its prebuilt per-type collection.
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : values) if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        return out;
    }

    public Collection<RecipeHolder<?>> values() {
        return values;
    }
}
