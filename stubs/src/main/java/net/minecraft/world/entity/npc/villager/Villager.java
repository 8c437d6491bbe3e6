// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AgeableMob {
    private VillagerData villagerData = new VillagerData(null, 1);
    private int villagerXp;
    @javax.annotation.Nullable
    private net.minecraft.world.item.trading.MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        this.villagerXp = xp;
    }

    /** Its trades; the stand-in has no trade tables, so a fresh villager offers none until some are added. */
    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        if (offers == null) offers = new net.minecraft.world.item.trading.MerchantOffers();
        return offers;
    }
}
