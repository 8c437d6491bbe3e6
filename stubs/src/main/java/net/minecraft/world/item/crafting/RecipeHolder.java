// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;


/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
