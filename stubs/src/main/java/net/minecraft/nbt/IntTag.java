// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.nbt;

public class IntTag {
}
