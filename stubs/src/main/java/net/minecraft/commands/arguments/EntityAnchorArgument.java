// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public static class Anchor {
    }
}
