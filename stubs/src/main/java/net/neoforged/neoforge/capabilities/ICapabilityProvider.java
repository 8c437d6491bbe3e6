// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.capabilities;

/** Gives the capability of an object (a block entity, an entity...) for a context (a side...). */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
