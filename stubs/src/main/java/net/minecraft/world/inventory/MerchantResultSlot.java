// Stand-in for Minecraft: the trading menu's result slot, for the stand-in's MerchantMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** The result of the trade: nothing goes in; taking it pays from the payment slots and tells the merchant. */
public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    public MerchantResultSlot(Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.slots = slots;
        this.merchant = merchant;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        MerchantOffer offer = slots.getActiveOffer();
        if (offer != null) {
            ItemStack first = slots.getItem(0);
            ItemStack second = slots.getItem(1);
            if (offer.take(first, second) || offer.take(second, first)) {
                merchant.notifyTrade(offer);
                slots.setItem(0, first);
                slots.setItem(1, second);
            }
        }
        super.onTake(player, stack);
    }
}
