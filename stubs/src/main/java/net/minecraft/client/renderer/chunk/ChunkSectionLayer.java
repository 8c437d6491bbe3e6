// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.chunk;

/** Which pass of the terrain a block quad is drawn in. */
public enum ChunkSectionLayer {
    SOLID,
    CUTOUT,
    TRANSLUCENT
}
