// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** Shears. */
public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility ability) {
        return ability == net.neoforged.neoforge.common.ItemAbilities.SHEARS_HARVEST;
    }
}
