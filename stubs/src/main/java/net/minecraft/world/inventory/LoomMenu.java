// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A work table's menu: its 3 input slot(s) over the player's inventory, opened at a block. */
public class LoomMenu extends WorkTableMenu {
    public LoomMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public LoomMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.LOOM, 3, containerId, inventory, access);
    }
}
