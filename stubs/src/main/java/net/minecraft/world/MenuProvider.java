// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuConstructor;

/** Something that opens a menu: its title and how the menu is made. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();

    @Override
    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player);

}
