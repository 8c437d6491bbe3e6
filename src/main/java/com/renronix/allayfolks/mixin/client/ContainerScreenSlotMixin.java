/*
 * Hooks the start of AbstractContainerScreen.renderSlot and cancels it when one of three mod
 * screens asks, so that screen's slot is drawn its own way or not at all.
 */
package com.renronix.allayfolks.mixin.client;

import com.renronix.allayfolks.client.screen.AllayScreen;
import com.renronix.allayfolks.client.screen.BackpackScreen;
import com.renronix.allayfolks.client.screen.BuilderCrateScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link BuilderCrateScreen}, {@link AllayScreen} and {@link BackpackScreen}
 * draw or hide a slot in place of the vanilla slot rendering.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenSlotMixin {
    @Inject(method = "renderSlot", at = @At("HEAD"), cancellable = true)
    private void allayfolks$crateCells(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        // A true from drawCell or hidesSlot cancels vanilla slot drawing; the three checks are
        // independent and any one returning true is enough.
        if ((Object) this instanceof BuilderCrateScreen crate && crate.drawCell(graphics, slot)) {
            ci.cancel();
        }
        if ((Object) this instanceof AllayScreen screen && screen.hidesSlot(slot)) {
            ci.cancel();
        }
        if ((Object) this instanceof BackpackScreen bag && bag.hidesSlot(slot)) {
            ci.cancel();
        }
    }

}
