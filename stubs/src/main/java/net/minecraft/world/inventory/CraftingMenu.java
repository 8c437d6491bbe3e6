// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A work table's menu: its 9 input slot(s) over the player's inventory, opened at a block. */
public class CraftingMenu extends WorkTableMenu {
    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, 9, containerId, inventory, access);
    }
}
