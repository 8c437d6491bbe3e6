// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block;

/** Who applies bone meal. */
public enum BonemealSource {
    INTERACTION, DISPENSER, MOB
}
