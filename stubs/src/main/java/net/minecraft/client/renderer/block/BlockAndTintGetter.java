// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block;

/** A view of blocks that can also give the tint of a spot (a level or a chunk section). */
public interface BlockAndTintGetter {
}
