// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.player;

public class ItemEntityPickupEvent {
    public static class Pre {
    }
}
