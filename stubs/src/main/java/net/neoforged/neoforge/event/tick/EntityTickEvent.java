// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
}
