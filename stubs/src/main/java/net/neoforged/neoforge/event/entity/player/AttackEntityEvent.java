// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
