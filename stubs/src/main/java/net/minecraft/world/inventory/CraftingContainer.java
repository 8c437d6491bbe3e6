// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

/** The grid of a crafting menu. */
public interface CraftingContainer extends Container {
    int getWidth();

    int getHeight();
}
