// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
}
