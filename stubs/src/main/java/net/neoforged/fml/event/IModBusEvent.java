// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own bus rather than on NeoForge.EVENT_BUS. */
public interface IModBusEvent {
}
