// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.level;

public class ChunkDataEvent {
    public static class Load {
    }
}
