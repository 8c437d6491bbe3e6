// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The player's own inventory screen, open whenever no other menu is. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_HELMET =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/helmet");
    public static final net.minecraft.resources.Identifier EMPTY_ARMOR_SLOT_CHESTPLATE =
            net.minecraft.resources.Identifier.withDefaultNamespace("container/slot/chestplate");

    /** The 2x2 crafting grid of the inventory screen. */
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);

    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
    }

    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }
}
