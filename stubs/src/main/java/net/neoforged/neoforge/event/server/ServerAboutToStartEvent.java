// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is about to load its levels. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
