// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item.trading;

import javax.annotation.Nullable;

import net.minecraft.world.level.storage.loot.LootContext;

/** A kind of trade that makes an offer when asked. */
public interface VillagerTrade {
    @Nullable
    MerchantOffer getOffer(LootContext context);
}
