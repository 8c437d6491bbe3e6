// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
