// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
