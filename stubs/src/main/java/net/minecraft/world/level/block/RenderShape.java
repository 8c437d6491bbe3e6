// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE, MODEL, ENTITYBLOCK_ANIMATED
}
