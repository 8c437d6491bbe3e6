// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.settings;

public class KeyConflictContext {
}
