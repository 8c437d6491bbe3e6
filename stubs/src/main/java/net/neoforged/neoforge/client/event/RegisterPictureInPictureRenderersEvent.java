// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods give their picture-in-picture states a renderer. */
public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    private final Map<Class<?>, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<?>>> renderers =
            new LinkedHashMap<>();

    public <T extends net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState> void register(Class<T> stateClass, Function<MultiBufferSource.BufferSource, ? extends PictureInPictureRenderer<T>> factory) {
        renderers.put(stateClass, factory);
    }
}
