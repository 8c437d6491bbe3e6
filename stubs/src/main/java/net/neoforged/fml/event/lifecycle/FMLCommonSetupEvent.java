// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus after registration, on both sides. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
}
