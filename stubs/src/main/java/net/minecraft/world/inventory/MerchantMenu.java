// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading screen's menu, open while the merchant still serves the player: two payment slots
 * (0, 1), the result slot (2), then the player's inventory (3-29) and hotbar (30-38).
 */
public class MerchantMenu extends AbstractContainerMenu {
    private static final int INVENTORY_START = 3;
    private static final int INVENTORY_END = 39;

    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    /** The client's menu: its merchant is the client's side of the trade. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new net.minecraft.world.item.trading.ClientSideMerchant(inventory.player));
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(trader, tradeContainer, 2, 220, 37));
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The offers the server sent (the client's menu). */
    public void setOffers(MerchantOffers offers) {
        trader.overrideOffers(offers);
    }

    /** The offer picked on the screen is the one the payment is matched against first. */
    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    /**
     * The picked offer's price goes into the payment slots: what they held goes back to the
     * inventory first, then the inventory's stacks of the asked item fill the first payment slot.
     */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= getOffers().size()) return;
        for (int slot = 0; slot < 2; slot++) {
            ItemStack paid = tradeContainer.getItem(slot);
            if (paid.isEmpty()) continue;
            if (!moveItemStackTo(paid, INVENTORY_START, INVENTORY_END, true)) return;
            tradeContainer.setItem(slot, paid);
        }
        if (tradeContainer.getItem(0).isEmpty() && tradeContainer.getItem(1).isEmpty()) {
            moveFromInventoryToPaymentSlot(0, getOffers().get(index).getItemCostA());
        }
    }

    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemCost cost) {
        for (int i = INVENTORY_START; i < INVENTORY_END; i++) {
            ItemStack stack = slots.get(i).getItem();
            ItemStack paid = tradeContainer.getItem(paymentSlot);
            if (!stack.is(cost.item().asItem()) || !(paid.isEmpty() || ItemStack.isSameItemSameComponents(stack, paid))) continue;
            int moved = Math.min(stack.getMaxStackSize() - paid.getCount(), stack.getCount());
            ItemStack now = stack.copyWithCount(paid.getCount() + moved);
            stack.shrink(moved);
            slots.get(i).setChanged();
            tradeContainer.setItem(paymentSlot, now);
            if (now.getCount() >= now.getMaxStackSize()) break;
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.stillValid(player);
    }

    /** Closing gives back what is left in the payment slots (on the server). */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (!trader.isClientSide()) {
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(0));
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(1));
        }
    }
}
