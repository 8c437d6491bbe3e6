// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A shovel. */
public class ShovelItem extends Item {
    public ShovelItem(Item.Properties properties) {
        super(properties);
    }
}
