// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

/** A bucket, empty or holding a fluid. */
public class BucketItem extends Item {
    /** The fluid it holds; empty for the empty bucket. */
    public final net.minecraft.world.level.material.Fluid content;

    public BucketItem(Item.Properties properties) {
        this(net.minecraft.world.level.material.Fluids.EMPTY, properties);
    }

    public BucketItem(net.minecraft.world.level.material.Fluid content, Item.Properties properties) {
        super(properties);
        this.content = content;
    }
}
