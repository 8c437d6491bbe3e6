// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The screens that open for menu types (RegisterMenuScreensEvent fills them in). */
public class MenuScreens {
    private static final java.util.Map<net.minecraft.world.inventory.MenuType<?>, ScreenConstructor<?, ?>> SCREENS =
            new java.util.LinkedHashMap<>();

    public static void register(net.minecraft.world.inventory.MenuType<?> type, ScreenConstructor<?, ?> constructor) {
        SCREENS.put(type, constructor);
    }

    /** The screen constructor registered for the menu type, or null. */
    public static ScreenConstructor<?, ?> get(net.minecraft.world.inventory.MenuType<?> type) {
        return SCREENS.get(type);
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T, U> {
        U create(T menu, Inventory inventory, Component title);
    }
}
