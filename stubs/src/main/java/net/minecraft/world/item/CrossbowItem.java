// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A crossbow. */
public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
