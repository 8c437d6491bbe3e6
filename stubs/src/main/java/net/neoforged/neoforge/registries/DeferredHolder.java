// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.registries;

public class DeferredHolder<T, U> {
}
