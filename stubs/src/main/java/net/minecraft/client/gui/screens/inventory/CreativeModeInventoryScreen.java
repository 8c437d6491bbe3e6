// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The creative inventory; the survival-inventory tab is open when no other tab is picked. */
public class CreativeModeInventoryScreen extends Screen {
    private boolean inventoryTab = true;

    public CreativeModeInventoryScreen() {
        super(Component.empty());
    }

    public boolean isInventoryOpen() {
        return inventoryTab;
    }
}
