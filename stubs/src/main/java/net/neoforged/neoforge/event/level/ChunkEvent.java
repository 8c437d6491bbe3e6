// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
