// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The screens that open for menu types. */
public class MenuScreens {
    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T, U> {
        U create(T menu, Inventory inventory, Component title);
    }
}
