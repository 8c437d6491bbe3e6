// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
    public static class ItemTintSources {
    }
}
