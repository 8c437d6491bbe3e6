// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.settings;

/** When a key mapping is live, and which other contexts its binding clashes with. */
public interface IKeyConflictContext {
    boolean isActive();

    boolean conflicts(IKeyConflictContext other);
}
