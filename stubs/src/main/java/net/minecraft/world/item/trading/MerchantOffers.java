// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

/** A merchant's trades, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().xmap(list -> {
        MerchantOffers offers = new MerchantOffers();
        offers.addAll(list);
        return offers;
    }, offers -> offers);

    /**
     * The offer the payment covers: the one at the hint (the offer picked) when it is a valid index
     * (or none), else the first in the list.
     */
    @Nullable
    public MerchantOffer getRecipeFor(ItemStack first, ItemStack second, int hint) {
        if (hint >= 0 && hint < size()) {
            MerchantOffer offer = get(hint);
            return offer.satisfiedBy(first, second) ? offer : null;
        }
        for (MerchantOffer offer : this) {
            if (offer.satisfiedBy(first, second)) return offer;
        }
        return null;
    }
}
