// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent {
}
