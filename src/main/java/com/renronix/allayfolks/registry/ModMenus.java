/*
 * Registers the mod's five menu types. Three are built with IMenuTypeExtension.create, so the
 * client-side menu is constructed from an extra buffer the server sends when it opens the menu.
 * The crate and toolbox types use the plain vanilla constructor with a client factory and the
 * vanilla feature set, so their client menus are built without any buffer.
 */
package com.renronix.allayfolks.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "allayfolks");

    /**
     * The lambda receives the window id, the player's inventory and the buffer; the server must
     * write exactly what AllayMenu's buffer constructor reads, in the same order, or the client
     * menu is built from misread data.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.renronix.allayfolks.menu.AllayMenu>> ALLAY =
            MENUS.register("allay", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new com.renronix.allayfolks.menu.AllayMenu(id, inv, buf)));

    /**
     * Same buffer contract as ALLAY, applied to AllayBackpackMenu.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.renronix.allayfolks.menu.AllayBackpackMenu>> BACKPACK =
            MENUS.register("allay_backpack", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new com.renronix.allayfolks.menu.AllayBackpackMenu(id, inv, buf)));

    /**
     * Plain menu type built from the menu's client-side factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.renronix.allayfolks.menu.BuilderCrateMenu>> BUILDER_CRATE =
            MENUS.register("builder_crate", () -> new MenuType<>(
                    com.renronix.allayfolks.menu.BuilderCrateMenu::client,
                    net.minecraft.world.flag.FeatureFlags.VANILLA_SET));

    /**
     * Plain menu type built from the menu's client-side factory, like
     * {@link #BUILDER_CRATE}.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.renronix.allayfolks.menu.BuilderToolboxMenu>> BUILDER_TOOLBOX =
            MENUS.register("builder_toolbox", () -> new MenuType<>(
                    com.renronix.allayfolks.menu.BuilderToolboxMenu::client,
                    net.minecraft.world.flag.FeatureFlags.VANILLA_SET));

    /**
     * The cook's menu; the client reads the offers and the order the server writes with
     * ChefMenu.write.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<com.renronix.allayfolks.menu.ChefMenu>> CHEF =
            MENUS.register("chef", () -> IMenuTypeExtension.create(
                    (id, inv, buf) -> new com.renronix.allayfolks.menu.ChefMenu(id, inv, buf)));
}
