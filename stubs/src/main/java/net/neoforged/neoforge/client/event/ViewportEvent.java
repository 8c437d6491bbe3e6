// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeFogColor {
    }
    public static class ComputeFov {
    }
    public static class RenderFog {
    }
}
