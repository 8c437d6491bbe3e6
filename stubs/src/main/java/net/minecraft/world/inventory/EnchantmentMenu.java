// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** A work table's menu: its 2 input slot(s) over the player's inventory, opened at a block. */
public class EnchantmentMenu extends WorkTableMenu {
    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, 2, containerId, inventory, access);
    }
}
