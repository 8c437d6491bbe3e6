package com.renronix.allayfolks.item;

import net.minecraft.world.item.Item;

/**
 * The empty jar. Allays are caught by using it on them (their own interaction), critters through
 * {@code JarCritters}; it comes back when an Allay in a Jar is let out.
 */
public class EmptyAllayJarItem extends Item {
    public EmptyAllayJarItem(Properties properties) {
        super(properties);
    }
}
