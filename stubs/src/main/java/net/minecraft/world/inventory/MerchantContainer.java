// Stand-in for Minecraft: the trading menu's container, for the stand-in's MerchantMenu.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Two payment slots and the result slot: whenever the payment changes, the result shows what the
 * offer it covers gives (the picked offer first), or nothing.
 */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    @Nullable
    private MerchantOffer activeOffer;
    /** The offer picked on the screen; none (-1) until one is. */
    private int selectionHint = -1;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    /** Taking from the result takes all of it. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, slot == 2 ? items.get(2).getCount() : amount);
        if (slot != 2) updateSellItem();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (slot != 2) updateSellItem();
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < items.size(); slot++) items.set(slot, ItemStack.EMPTY);
    }

    /** The result of the offer the payment covers (the payment may be in either slot), or nothing. */
    public void updateSellItem() {
        ItemStack first = items.get(0);
        ItemStack second = items.get(1);
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        activeOffer = null;
        if (!first.isEmpty()) {
            MerchantOffer offer = merchant.getOffers().getRecipeFor(first, second, selectionHint);
            if (offer == null || offer.isOutOfStock()) offer = merchant.getOffers().getRecipeFor(second, first, selectionHint);
            if (offer != null && !offer.isOutOfStock()) activeOffer = offer;
        }
        items.set(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
        merchant.notifyTradeUpdated(items.get(2));
    }

    @Nullable
    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    /** The offer the player picked, looked at first. */
    public void setSelectionHint(int index) {
        this.selectionHint = index;
        updateSellItem();
    }
}
