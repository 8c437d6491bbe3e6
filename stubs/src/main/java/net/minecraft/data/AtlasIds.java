// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.data;

public class AtlasIds {
}
