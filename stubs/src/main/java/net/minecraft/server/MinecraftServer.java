// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

public class MinecraftServer {
    public static class MultiplayerScope {
    }
}
