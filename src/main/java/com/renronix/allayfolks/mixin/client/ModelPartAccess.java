/*
 * Exposes the cubes list held by a ModelPart to code outside that class through allayfolks$cubes.
 */
package com.renronix.allayfolks.mixin.client;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartAccess {
    @Accessor("cubes")
    List<ModelPart.Cube> allayfolks$cubes();
}
