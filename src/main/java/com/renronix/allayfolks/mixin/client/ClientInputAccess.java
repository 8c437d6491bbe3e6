/*
 * Lets code outside ClientInput overwrite its moveVector, the two-component movement input,
 * through allayfolks$setMoveVector.
 */
package com.renronix.allayfolks.mixin.client;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccess {
    @Accessor("moveVector")
    void allayfolks$setMoveVector(Vec2 moveVector);
}
