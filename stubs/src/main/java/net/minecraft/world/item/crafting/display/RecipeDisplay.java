// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting.display;

/** How a recipe is shown: here its result. */
public record RecipeDisplay(SlotDisplay result) {
}
