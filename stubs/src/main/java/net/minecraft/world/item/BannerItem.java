// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** A banner, placed as a block. */
public class BannerItem extends BlockItem {
    public BannerItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
