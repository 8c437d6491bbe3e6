// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
    public static class Post<T, U, V> {
    }
    public static class Pre<T, U, V> {
    }
}
