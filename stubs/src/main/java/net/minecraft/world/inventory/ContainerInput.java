// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

/** How a slot was clicked. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
