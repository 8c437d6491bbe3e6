// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Posted on the mod bus so mods add GUI layers, placed among the game's own. */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** A layer and where it goes: "above all", "below all", "above X", "below X". */
    public record Placed(Identifier id, String where, GuiLayer layer) {
    }

    private final List<Placed> layers = new ArrayList<>();

    private void add(Identifier id, String where, GuiLayer layer) {
        for (Placed p : layers) {
            if (p.id().equals(id)) {
                throw new IllegalArgumentException("Layer already registered: " + id);
            }
        }
        layers.add(new Placed(id, where, layer));
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        add(id, "above all", layer);
    }

    public void registerBelowAll(Identifier id, GuiLayer layer) {
        add(id, "below all", layer);
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        add(id, "above " + other, layer);
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        add(id, "below " + other, layer);
    }

    public List<Placed> getLayers() {
        return layers;
    }
}
