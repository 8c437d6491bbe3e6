// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

/** Posted after tags were (re)loaded, on the server (ServerDataLoad) or from a server's packet. */
public class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;

    public TagsUpdatedEvent(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public static class ServerDataLoad extends TagsUpdatedEvent {
        public ServerDataLoad(RegistryAccess registryAccess) {
            super(registryAccess);
        }
    }
}
