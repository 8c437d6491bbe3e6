// Stand-in for the Cookbook mod (Jordy's Cookbook): only what Allay Folks calls.
package com.renronix.jordyscookbook.api;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** What other mods may do with the Cookbook: open it on a kitchen, and add recipe steppers. */
public final class CookbookApi {
    /** Where the Cookbook's recipes are cooked: what it has, what it can make. */
    public interface Kitchen {
        Component name();

        int count(Item item);

        boolean canMake(ItemStack dish);

        int version();

        void tick();
    }

    /** A +/- control beside each recipe in the book. */
    public interface RecipeStepper {
        Component label(Identifier recipe, ItemStack dish);

        boolean canAdd(Identifier recipe, ItemStack dish);

        int count(Identifier recipe, ItemStack dish);

        List<Component> tooltip(Identifier recipe, ItemStack dish);

        void change(Identifier recipe, ItemStack dish, int by);
    }

    private static Kitchen kitchen;
    private static final List<RecipeStepper> STEPPERS = new ArrayList<>();

    private CookbookApi() {
    }

    /** Opens the book on this kitchen (it stays the book's kitchen until another is opened). */
    public static void openKitchen(Kitchen opened) {
        kitchen = opened;
    }

    /** The kitchen the open book shows, or null. */
    public static Kitchen kitchen() {
        return kitchen;
    }

    public static void addRecipeStepper(RecipeStepper stepper) {
        STEPPERS.add(stepper);
    }

}
