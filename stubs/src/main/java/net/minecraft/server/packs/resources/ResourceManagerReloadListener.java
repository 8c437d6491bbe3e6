// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.packs.resources;

/** A reload listener that does its whole reload in one step. */
@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
