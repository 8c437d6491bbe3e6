// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
