/*
 * Decides which held items count as allay stations and builds the menu a player opens through the
 * allay. isStation and isStorage classify a stack, and menuFor wraps the constructor chosen by
 * menuFactory in a SimpleMenuProvider or returns null. menuFactory tries, in order: grid storage
 * backed by an AllayStorage, the ender chest, the allay's held furnace, then each workstation
 * block. The ender chest and workstation menus override stillValid, so they stay open only while
 * allay.canServe accepts the player and stack.
 */
package com.renronix.allayfolks.entity.station;

import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.job.Storages;
import com.renronix.allayfolks.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MenuConstructor;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;

/** Items an allay can hold as a station — storage blocks, the ender chest, furnaces and
 * the workstation blocks — and the menus a player gets when using them through the allay. */
public final class AllayStations {
    private AllayStations() {}

    /**
     * Anvils match by tag, so chipped and damaged anvils count too. A furnace-type item counts
     * when AllayFurnace.recipeTypeFor maps it to a recipe type.
     */
    public static boolean isStation(ItemStack stack) {
        return isStorage(stack) || stack.is(Items.ENDER_CHEST)
                || AllayFurnace.recipeTypeFor(stack) != null
                || stack.is(Items.CRAFTING_TABLE) || stack.is(Items.STONECUTTER)
                || stack.is(Items.SMITHING_TABLE) || stack.is(Items.LOOM)
                || stack.is(Items.CARTOGRAPHY_TABLE) || stack.is(Items.GRINDSTONE)
                || stack.is(ItemTags.ANVIL) || stack.is(Items.ENCHANTING_TABLE);
    }

    /** Items that hold an inventory of their own. */
    public static boolean isStorage(ItemStack stack) {
        // An item accepted only by Storages.isStorageItem still has a storageSize of 0, so
        // menuFactory gives it no storage menu.
        return storageSize(stack) > 0 || Storages.isStorageItem(stack);
    }

    /** Slot count for blocks that hold a grid: chests, barrels, shulkers, the allay
     * chest. Zero means "not a storage block". */
    private static int storageSize(ItemStack stack) {
        // The block class is tested with isInstance, so subclasses such as the trapped chest's
        // block also qualify.
        if (isBlock(stack, ChestBlock.class) || isBlock(stack, BarrelBlock.class)
                || isShulkerBox(stack) || stack.is(ModItems.ALLAY_CHEST.get())) {
            // 27 slots is three rows of nine, the size that both ChestMenu.threeRows and
            // ShulkerBoxMenu expect.
            return 27;
        }
        return 0;
    }

    private static boolean isShulkerBox(ItemStack stack) {
        return isBlock(stack, ShulkerBoxBlock.class);
    }

    private static boolean isBlock(ItemStack stack, Class<? extends Block> type) {
        // Items that are not BlockItems fail the pattern match and return false.
        return stack.getItem() instanceof BlockItem blockItem && type.isInstance(blockItem.getBlock());
    }

    /** The menu for a station the allay is holding, or null when it has none (or the
     * held furnace isn't for this item). */
    @Nullable
    public static MenuProvider menuFor(AbstractModAllay allay, ItemStack station) {
        // The item's hover name fills the translation argument, so a renamed station shows its
        // custom name in the title.
        Component title = Component.translatable("container.allayfolks.allay_station", station.getHoverName());
        // Menus that take this access act at the allay's current block position rather than at a
        // placed block.
        ContainerLevelAccess access = ContainerLevelAccess.create(allay.level(), allay.blockPosition());
        MenuConstructor factory = menuFactory(allay, station, access);
        return factory == null ? null : new SimpleMenuProvider(factory, title);
    }

    @Nullable
    private static MenuConstructor menuFactory(AbstractModAllay allay, ItemStack station, ContainerLevelAccess access) {
        int size = storageSize(station);
        if (size > 0) {
            boolean barrel = isBlock(station, BarrelBlock.class);
            boolean shulker = isShulkerBox(station);
            // Barrels and shulkers open with their own sounds; everything else with
            // the chest's, played at the allay.
            AllayStorage storage = new AllayStorage(allay, station, size,
                    barrel ? SoundEvents.BARREL_OPEN : shulker ? SoundEvents.SHULKER_BOX_OPEN : SoundEvents.CHEST_OPEN,
                    barrel ? SoundEvents.BARREL_CLOSE : shulker ? SoundEvents.SHULKER_BOX_CLOSE : SoundEvents.CHEST_CLOSE);
            // Shulker boxes get ShulkerBoxMenu, whose slots refuse shulker boxes, so one cannot be
            // nested inside a held shulker.
            if (shulker) {
                return (id, inventory, player) -> new ShulkerBoxMenu(id, inventory, storage);
            }
            // Chests, barrels and the allay chest share the three-row chest layout over the same
            // 27-slot storage.
            return (id, inventory, player) -> ChestMenu.threeRows(id, inventory, storage);
        }
        // The container is the opening player's own ender inventory, not the held stack, so no
        // AllayStorage is built here.
        if (station.is(Items.ENDER_CHEST)) {
            // Shows the player's own ender chest inventory.
            return (id, inventory, player) -> new ChestMenu(MenuType.GENERIC_9x3, id, inventory,
                    player.getEnderChestInventory(), 3) {
                // Validity depends on the allay still serving this player with this stack.
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        // isFor ties the held furnace to this stack. With no furnace, or one for another item,
        // this branch is skipped and a furnace item ends in null. The furnace and its data are
        // passed to each menu, so they show the same progress.
        AllayFurnace furnace = allay.getHeldFurnace();
        if (furnace != null && furnace.isFor(station)) {
            // Smoker and blast furnace need their own menu types for the matching screen; any
            // other item the furnace is for gets the plain furnace menu.
            if (station.is(Items.SMOKER)) {
                return (id, inventory, player) -> new SmokerMenu(id, inventory, furnace, furnace.data);
            }
            if (station.is(Items.BLAST_FURNACE)) {
                return (id, inventory, player) -> new BlastFurnaceMenu(id, inventory, furnace, furnace.data);
            }
            return (id, inventory, player) -> new FurnaceMenu(id, inventory, furnace, furnace.data);
        }
        if (station.is(Items.CRAFTING_TABLE)) {
            return (id, inventory, player) -> new CraftingMenu(id, inventory, access) {
                // Without this override, the vanilla check would look for a real crafting table at
                // the access position and close the menu at once; the same holds for each
                // workstation below.
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        if (station.is(Items.STONECUTTER)) {
            return (id, inventory, player) -> new StonecutterMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        if (station.is(Items.SMITHING_TABLE)) {
            return (id, inventory, player) -> new SmithingMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        if (station.is(Items.LOOM)) {
            return (id, inventory, player) -> new LoomMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        if (station.is(Items.CARTOGRAPHY_TABLE)) {
            return (id, inventory, player) -> new CartographyTableMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        if (station.is(Items.GRINDSTONE)) {
            return (id, inventory, player) -> new GrindstoneMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        // The anvil tag covers all three anvil damage states.
        if (station.is(ItemTags.ANVIL)) {
            return (id, inventory, player) -> new AnvilMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        // The enchanting menu counts bookshelves around the allay's block position, taken from
        // access.
        if (station.is(Items.ENCHANTING_TABLE)) {
            return (id, inventory, player) -> new EnchantmentMenu(id, inventory, access) {
                @Override
                public boolean stillValid(Player p) {
                    return allay.canServe(p, station);
                }
            };
        }
        // Reached by any stack not matched above, which menuFor turns into a null provider.
        return null;
    }
}
