// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A bundle. */
public class BundleItem extends Item {
    public BundleItem(Item.Properties properties) {
        super(properties);
    }
}
