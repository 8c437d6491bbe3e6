// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.crafting;

public class AbstractCookingRecipe {
}
