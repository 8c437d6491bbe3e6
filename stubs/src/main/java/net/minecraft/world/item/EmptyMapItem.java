// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** An empty map. */
public class EmptyMapItem extends Item {
    public EmptyMapItem(Item.Properties properties) {
        super(properties);
    }
}
