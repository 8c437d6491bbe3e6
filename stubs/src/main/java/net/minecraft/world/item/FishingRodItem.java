// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A fishing rod. */
public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility ability) {
        return ability == net.neoforged.neoforge.common.ItemAbilities.FISHING_ROD_CAST;
    }
}
