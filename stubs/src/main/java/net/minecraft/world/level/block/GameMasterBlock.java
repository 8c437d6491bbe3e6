// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

/** A block only operators may place or use (command and structure blocks, jigsaws). */
public interface GameMasterBlock {
}
