// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;

/** The loot context parameters NeoForge adds. */
public class NeoForgeLootContextParams {
    /** The stack a loot table is asked about (a furnace's smelting result...). */
    public static final ContextKey<ItemStack> QUERIED_STACK = new ContextKey<>(Identifier.fromNamespaceAndPath("neoforge", "queried_stack"));
}
