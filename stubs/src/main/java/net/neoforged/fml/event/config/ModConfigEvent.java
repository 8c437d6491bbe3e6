// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
    public static class Reloading {
    }
}
