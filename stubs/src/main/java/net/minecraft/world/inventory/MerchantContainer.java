// Stand-in for Minecraft: the trading menu's container, for the stand-in's MerchantMenu.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Two payment slots and the result slot: whenever the payment changes, the result shows what the
 * offer it covers gives (the picked offer first), or nothing.
 */
public class MerchantContainer extends SimpleContainer {
    private final Merchant merchant;
    @Nullable
    private MerchantOffer activeOffer;
    /** The offer picked on the screen; none (-1) until one is. */
    private int selectionHint = -1;

    public MerchantContainer(Merchant merchant) {
        super(3);
        this.merchant = merchant;
    }

    /** Taking from the result takes all of it. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        return slot == 2 ? ContainerHelper.removeItem(getItems(), 2, getItem(2).getCount()) : super.removeItem(slot, amount);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot == 2) getItems().set(2, stack);
        else super.setItem(slot, stack);
    }

    /** The payment changed. */
    @Override
    public void setChanged() {
        updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    /** The result of the offer the payment covers (the payment may be in either slot), or nothing. */
    public void updateSellItem() {
        ItemStack first = getItem(0);
        ItemStack second = getItem(1);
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
        getItems().set(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
        merchant.notifyTradeUpdated(getItem(2));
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
