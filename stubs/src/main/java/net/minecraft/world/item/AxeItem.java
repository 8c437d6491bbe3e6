// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** An axe. */
public class AxeItem extends Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
