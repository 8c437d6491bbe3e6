// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

/** The single value of no information. */
public enum Unit { INSTANCE }
