// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.tags;

public class StructureTags {
}
