package com.renronix.allayfolks.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The block item of an allay home (door, chest, lantern). Its allays and theme ride along in the
 * item's components, which the home's block entity reads back when it is set down.
 */
public class AllayHomeBlockItem extends BlockItem {
    public AllayHomeBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
