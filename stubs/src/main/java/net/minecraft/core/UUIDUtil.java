// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.core;

public class UUIDUtil {
}
