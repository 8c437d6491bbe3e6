// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
