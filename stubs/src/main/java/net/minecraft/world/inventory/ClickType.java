// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

/** How a slot was clicked (the older name of {@link ContainerInput}). */
public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
