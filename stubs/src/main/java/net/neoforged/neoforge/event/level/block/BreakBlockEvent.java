// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.level.block;

public class BreakBlockEvent {
}
