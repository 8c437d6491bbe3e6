// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A hoe. */
public class HoeItem extends Item {
    public HoeItem(Item.Properties properties) {
        super(properties);
    }
}
