// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event;

public class TagsUpdatedEvent {
    public static class ServerDataLoad {
    }
}
