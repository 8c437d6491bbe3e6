// Stand-in for Minecraft: the client's side of a trade, made by the stand-in's MerchantMenu on the client.
package net.minecraft.world.item.trading;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The merchant a client's trading menu stands for: the offers and xp the server sent, traded by this player. */
public class ClientSideMerchant implements Merchant {
    private final Player source;
    private MerchantOffers offers = new MerchantOffers();
    private int xp;

    public ClientSideMerchant(Player source) {
        this.source = source;
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) {
    }

    @Override
    public Player getTradingPlayer() {
        return source;
    }

    @Override
    public MerchantOffers getOffers() {
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    /** The client's copy of the offer counts the use, as the server's merchant does. */
    @Override
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        return xp;
    }

    @Override
    public void overrideXp(int xp) {
        this.xp = xp;
    }

    @Override
    public boolean showProgressBar() {
        return true;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return SoundEvents.ALLAY_ITEM_GIVEN;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        return source == player;
    }
}
