// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

/** How a kind of recipe is read and written; here only a registry entry. */
public interface RecipeSerializer<T> {
}
