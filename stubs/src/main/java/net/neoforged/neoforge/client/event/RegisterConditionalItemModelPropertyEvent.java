// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.item.properties.conditional.ConditionalItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods register their conditional item model property types. */
public class RegisterConditionalItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends ConditionalItemModelProperty>> types = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends ConditionalItemModelProperty> codec) {
        if (types.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Duplicate registration " + id);
        }
    }
}
