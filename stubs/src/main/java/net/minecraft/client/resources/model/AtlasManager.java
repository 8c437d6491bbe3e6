// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.resources.model;

/** The texture atlases by id. */
public class AtlasManager {
}
