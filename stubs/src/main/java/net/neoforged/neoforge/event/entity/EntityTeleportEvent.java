// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class EnderPearl {
    }
}
