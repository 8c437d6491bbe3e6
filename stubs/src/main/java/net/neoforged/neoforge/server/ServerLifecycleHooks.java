// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

/** The server that is running, if any. */
public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Set by the server when it starts, cleared when it has stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
