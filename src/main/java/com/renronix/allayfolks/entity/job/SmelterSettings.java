package com.renronix.allayfolks.entity.job;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * The smelter's settings: one row per item that a smelting, blasting or smoking recipe takes,
 * where SKIP leaves that item alone, plus a charcoal toggle.
 */
public final class SmelterSettings extends JobSettings {

    public static final int SMELT = 0, SKIP = 1;

    /** The charcoal toggle, on by default. */
    public static final Toggle CHARCOAL =
            new Toggle("charcoal", Items.CHARCOAL, true);

    private static final String[] MODES = {"smelt", "skip"};

    @Override
    public String id() {
        return "smelter";
    }

    @Override
    public String[] modes() {
        return MODES;
    }

    @Override
    public java.util.List<Toggle> toggles() {
        return java.util.List.of(CHARCOAL);
    }

    @Override
    public int summaryB() {
        // This is 0 while charcoal is on and 1 when it is turned off.
        return isOn(CHARCOAL) ? 0 : 1;
    }

    /** The rows are the same everywhere. */
    @Override
    protected boolean rowsAreEverywhere() {
        return true;
    }

    /** Settings key for an item: its registry id. */
    static String keyOf(final Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** Skips only when some mode was changed and this item is set to skip. */
    boolean skips(final net.minecraft.world.item.ItemStack stack) {
        // While no mode has been changed, nothing is skipped, even if a stored mode says SKIP.
        return changed() > 0 && modeOf(keyOf(stack.getItem())) == SKIP;
    }

    @Override
    protected java.util.List<Entry> rows() {
        final net.minecraft.server.MinecraftServer server =
                net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        // With no running server there are no recipes to read, so the list is empty.
        if (server == null) {
            return java.util.List.of();
        }
        // Inputs of every smelting, blasting and smoking recipe.
        final java.util.Set<Item> items =
                new java.util.LinkedHashSet<>();
        for (final net.minecraft.world.item.crafting.RecipeType<
                        ? extends net.minecraft.world.item.crafting.AbstractCookingRecipe>
                type :
                java.util.List.of(
                        net.minecraft.world.item.crafting.RecipeType.SMELTING,
                        net.minecraft.world.item.crafting.RecipeType.BLASTING,
                        net.minecraft.world.item.crafting.RecipeType.SMOKING)) {
            @SuppressWarnings("unchecked")
            final RecipeType<AbstractCookingRecipe> cooking = (RecipeType<AbstractCookingRecipe>) type;
            for (final net.minecraft.world.item.crafting.RecipeHolder<
                            net.minecraft.world.item.crafting.AbstractCookingRecipe>
                    recipe : server.getRecipeManager().recipeMap().byType(cooking)) {
            recipe.value()
                    .input()
                    .items()
                    .map(net.minecraft.world.item.ItemStack::new)
                    .forEach(stack -> {
                        // Tagged skips and fuels are not listed.
                        if (stack.is(com.renronix.allayfolks.registry
                                .ModTags.Items.SMELTER_SKIPS)
                                || stack.is(
                                        com.renronix.allayfolks.registry
                                                .ModTags.Items.SMELTER_FUELS)) {
                            return;
                        }
                        items.add(stack.getItem());
                    });
            }
        }
        final java.util.List<Entry> rows = new java.util.ArrayList<>();
        items.forEach(it -> rows.add(itemRow(keyOf(it), it)));
        return rows;
    }
}
