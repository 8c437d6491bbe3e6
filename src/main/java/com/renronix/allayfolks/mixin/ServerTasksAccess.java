/*
 * Lets code outside MinecraftServer call its pollTask method through allayfolks$pollTask and get
 * its boolean result.
 */
package com.renronix.allayfolks.mixin;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MinecraftServer.class)
public interface ServerTasksAccess {
    @Invoker("pollTask")
    boolean allayfolks$pollTask();
}
