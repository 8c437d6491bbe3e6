// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
