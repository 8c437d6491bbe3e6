// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.entity.npc.villager;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.VillagerProfession;

/** A villager's profession and level (1 to 5). */
public record VillagerData(@Nullable Holder<VillagerProfession> profession, int level) {
    /**
     * This stub's data has no villager type, which Minecraft's villager data also carries.
     */
    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withProfession(HolderLookup.Provider registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.holderOrThrow(profession));
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }
}
