// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A filled map. */
public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }
}
