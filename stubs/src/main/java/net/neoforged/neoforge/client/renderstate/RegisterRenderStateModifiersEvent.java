// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.renderstate;

import com.google.common.reflect.TypeToken;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods add data to the render states of some renderers. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    /** A modifier and the renderer type it applies to. */
    public record Modifier(TypeToken<?> renderer, BiConsumer<?, ?> modifier) {
    }

    private final List<Modifier> modifiers = new ArrayList<>();

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            TypeToken<? extends EntityRenderer<? extends E, ? extends S>> baseRenderer, BiConsumer<E, S> modifier) {
        modifiers.add(new Modifier(baseRenderer, modifier));
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }
}
