// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class MouseScrollingEvent {
    }
}
