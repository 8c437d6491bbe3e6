// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has started and accepts players. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
