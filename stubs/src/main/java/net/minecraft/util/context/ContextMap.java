// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util.context;

/** The parameters a slot display is resolved with; the stand-in displays need none. */
public class ContextMap {
}
