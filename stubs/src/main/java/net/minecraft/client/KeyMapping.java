// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

public class KeyMapping {
    public static class Category {
    }
}
