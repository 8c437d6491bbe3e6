// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/** A bucket of a solid (powder snow), placed as a block. */
public class SolidBucketItem extends BlockItem {
    public SolidBucketItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    SolidBucketItem(Identifier block, Item.Properties properties) {
        super(block, properties);
    }
}
