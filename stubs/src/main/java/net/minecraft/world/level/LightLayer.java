// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** Sky light or block light. */
public enum LightLayer {
    SKY, BLOCK
}
