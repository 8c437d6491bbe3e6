// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;


/** What fits one slot of a recipe: any of a set of items. */
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Holder<Item>> values;
    private HolderSet<Item> set;

    private Ingredient(List<Holder<Item>> values) {
        this.values = List.copyOf(values);
    }

    public static Ingredient of(ItemLike... items) {
        List<Holder<Item>> values = new ArrayList<>();
        for (ItemLike item : items) values.add(item.asItem().builtInRegistryHolder());
        return new Ingredient(values);
    }

    public static Ingredient of(HolderSet<Item> items) {
        List<Holder<Item>> values = new ArrayList<>();
        items.forEach(values::add);
        Ingredient ingredient = new Ingredient(values);
        ingredient.set = items;
        return ingredient;
    }

    /** The set it was made from (a named tag keeps its key), or its items as a plain set. */
    public HolderSet<Item> getValues() {
        return set != null ? set : HolderSet.direct(values);
    }

    /** Whether a mod's own test decides what fits; the stand-in has only plain item sets. */
    public boolean isCustom() {
        return false;
    }

    /** The items that fit, in order. */
    public Stream<Holder<Item>> items() {
        return values.stream();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        for (Holder<Item> item : values) if (stack.is(item.value())) return true;
        return false;
    }

    @Override
    public String toString() {
        return "Ingredient" + values.stream().map(Holder::value).toList();
    }
}
