// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class RenderNameTagEvent {
    public static class CanRender {
    }
    public static class DoRender {
    }
}
