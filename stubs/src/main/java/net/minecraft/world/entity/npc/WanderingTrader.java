// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WanderingTrader extends AgeableMob {
    @javax.annotation.Nullable
    private net.minecraft.world.item.trading.MerchantOffers offers;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    /** Its trades; the stand-in has no trade tables, so a fresh trader offers none until some are added. */
    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        if (offers == null) offers = new net.minecraft.world.item.trading.MerchantOffers();
        return offers;
    }
}
