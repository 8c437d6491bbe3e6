/*
 * Exposes a container screen's leftPos and topPos, the screen position of its panel, to code
 * outside the class.
 */
package com.renronix.allayfolks.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccess {
    @Accessor("leftPos")
    int allayfolks$left();

    @Accessor("topPos")
    int allayfolks$top();
}
