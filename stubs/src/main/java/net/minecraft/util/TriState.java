// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

/** Yes, no, or no opinion. */
public enum TriState {
    TRUE, FALSE, DEFAULT;

}
