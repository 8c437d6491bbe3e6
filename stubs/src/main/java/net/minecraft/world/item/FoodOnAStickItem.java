// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** Food on a stick, for steering a ridden mob. */
public class FoodOnAStickItem extends Item {
    public FoodOnAStickItem(Item.Properties properties) {
        super(properties);
    }
}
