// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A bow. */
public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
