// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import com.mojang.serialization.Codec;

/** A merchant's trades, in order. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().xmap(list -> {
        MerchantOffers offers = new MerchantOffers();
        offers.addAll(list);
        return offers;
    }, offers -> offers);
}
