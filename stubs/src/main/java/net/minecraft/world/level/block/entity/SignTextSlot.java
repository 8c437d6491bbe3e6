// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

/** Which face of a sign a text is on. */
public enum SignTextSlot {
    FRONT,
    BACK
}
