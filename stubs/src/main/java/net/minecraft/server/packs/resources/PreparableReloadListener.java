// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server.packs.resources;

/** Something that reloads with the resource packs. */
public interface PreparableReloadListener {
}
