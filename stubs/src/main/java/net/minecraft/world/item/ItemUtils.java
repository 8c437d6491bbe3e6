// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

/** Helpers for items that turn into other items when used. */
public final class ItemUtils {
    private ItemUtils() {
    }

    /** Takes one of {@code empty} and hands back {@code filled}: in its place if it was the last, else into the inventory. */
    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled, boolean limitCreativeStackSize) {
        boolean creative = player.hasInfiniteMaterials();
        if (limitCreativeStackSize && creative) {
            boolean has = false;
            for (ItemStack held : player.getInventory().getNonEquipmentItems()) {
                has |= ItemStack.isSameItemSameComponents(held, filled);
            }
            if (!has) player.getInventory().add(filled);
            return empty;
        }
        empty.consume(1, player);
        if (empty.isEmpty()) return filled;
        if (!player.getInventory().add(filled)) player.drop(filled, false);
        return empty;
    }

    public static ItemStack createFilledResult(ItemStack empty, Player player, ItemStack filled) {
        return createFilledResult(empty, player, filled, true);
    }
}
