package com.renronix.allayfolks.compat;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.registry.ModItems;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * The worn Allay Compass, and a free slot to put it in, through Curios when that is here.
 */
public final class AllayCompassSlots {
    /**
     * Read once at class load. Every Curios call below is behind this flag, so without Curios the
     * nested class never loads and its Curios types are never resolved.
     */
    private static final boolean CURIOS = ModList.get().isLoaded("curios");

    private AllayCompassSlots() { }

    /** The Compass the player is wearing, or empty when none is worn. */
    public static ItemStack worn(Player player) {
        return worn(player, ModItems.ALLAY_COMPASS.get());
    }

    /** The first of {@code item} the player is wearing, or empty when none is worn. */
    public static ItemStack worn(Player player, Item item) {
        // Without Curios there is nowhere to wear anything, so the answer is always empty.
        if (CURIOS) {
            ItemStack found = Curios.worn(player, item);
            if (!found.isEmpty()) {
                return found;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Whether the player has a free {@code slot}; false without Curios or when it fails. */
    public static boolean hasFree(Player player, String slot) {
        try {
            // The && short-circuits, so without Curios the nested class is never reached. A Curios
            // whose API doesn't match fails with a linkage error, which reads as no free slot.
            return CURIOS && Curios.hasFree(player, slot);
        } catch (RuntimeException | LinkageError noCurios) {
            return false;
        }
    }

    /** Put it in a {@code slot} the player has free, or — when they've none left — say no. */
    public static boolean wear(Player player, ItemStack stack, String slot) {
        try {
            // Behind the same flag as hasFree. Here a failure is logged and reads as not worn.
            return CURIOS && Curios.wear(player, stack, slot);
        } catch (RuntimeException | LinkageError noCurios) {
            AllayFolks.LOGGER.warn("Allay Folks: couldn't put it in a {} slot", slot, noCurios);
            return false;
        }
    }

    /** The only place that names Curios' classes, so they load only when Curios is here. */
    private static final class Curios {
        /**
         * A slot counts as free when any slot of that type holds an empty stack. A player with no
         * Curios inventory, or an unknown slot type, has none.
         */
        static boolean hasFree(Player player, String slot) {
            Optional<ICurioStacksHandler> handler = CuriosApi.getCuriosInventory(player)
                    .flatMap(inventory -> inventory.getStacksHandler(slot));
            if (handler.isEmpty()) {
                return false;
            }
            IDynamicStackHandler stacks = handler.get().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (stacks.getStackInSlot(i).isEmpty()) {
                    return true;
                }
            }
            return false;
        }

        static boolean wear(Player player, ItemStack stack, String slot) {
            Optional<ICurioStacksHandler> handler = CuriosApi.getCuriosInventory(player)
                    .flatMap(inventory -> inventory.getStacksHandler(slot));
            if (handler.isEmpty()) {
                return false;
            }
            IDynamicStackHandler stacks = handler.get().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                if (stacks.getStackInSlot(i).isEmpty()) {
                    // Only the first empty slot is filled. The loop stops there.
                    stacks.setStackInSlot(i, stack);
                    return true;
                }
            }
            return false;
        }

        /**
         * Only the first match Curios finds is returned. Any other worn copies are ignored.
         */
        static ItemStack worn(Player player, Item item) {
            return CuriosApi.getCuriosInventory(player)
                    .flatMap(inventory -> inventory.findFirstCurio(item))
                    .map(SlotResult::stack)
                    .orElse(ItemStack.EMPTY);
        }
    }
}
