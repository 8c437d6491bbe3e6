// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/**
 * Unlike Minecraft's, these pass no smoking recipe type.
 */
public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(int containerId, Inventory inventory) {
        super(MenuType.SMOKER, containerId, inventory);
    }

    public SmokerMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(MenuType.SMOKER, containerId, inventory, container, data);
    }
}
