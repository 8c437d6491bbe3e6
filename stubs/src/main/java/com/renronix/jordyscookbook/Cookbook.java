// Stand-in for the Cookbook mod (Jordy's Cookbook): its book, the item the mod registers.
package com.renronix.jordyscookbook;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** The Cookbook mod's own registrations, made when the host has the mod loaded. */
public final class Cookbook {
    private Cookbook() {
    }

    /** Registers the book (jordyscookbook:cookbook). */
    public static void register() {
        Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("jordyscookbook", "cookbook"),
                new Item(new Item.Properties().stacksTo(1)));
    }
}
