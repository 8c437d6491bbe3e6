// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** Shears. */
public class ShearsItem extends Item {
    public ShearsItem(Item.Properties properties) {
        super(properties);
    }
}
