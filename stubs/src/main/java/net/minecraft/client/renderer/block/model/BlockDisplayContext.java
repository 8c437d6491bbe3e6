// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block.model;

/** The context a block model is resolved in (nothing to set in the stand-in). */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
