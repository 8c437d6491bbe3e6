// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.context;

/** The set of keys a context map is made for. */
public class ContextKeySet {
}
