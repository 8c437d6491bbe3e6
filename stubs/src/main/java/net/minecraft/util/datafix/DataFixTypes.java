// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.datafix;

public class DataFixTypes {
}
