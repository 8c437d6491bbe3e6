// The stand-in host's start: the client part (see Launcher).
package standin;

import com.mojang.brigadier.CommandDispatcher;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterConditionalItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRangeSelectItemModelPropertyEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Posts the client's mod-bus events in NeoForge's order and prints what they registered. */
final class ClientStart {
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();

    private ClientStart() {
    }

    static void postClientEvents(Launcher launcher) {
        launcher.post(new FMLClientSetupEvent());
        launcher.post(new RegisterMenuScreensEvent());
        launcher.post(new EntityRenderersEvent.RegisterRenderers());
        launcher.post(new EntityRenderersEvent.AddLayers());
        launcher.post(new RegisterKeyMappingsEvent());
        launcher.post(new RegisterGuiLayersEvent());
        launcher.post(new RegisterParticleProvidersEvent());
        launcher.post(new AddClientReloadListenersEvent());
        launcher.post(new RegisterClientExtensionsEvent());
        launcher.post(new RegisterColorHandlersEvent.ItemTintSources());
        launcher.post(new RegisterConditionalItemModelPropertyEvent());
        launcher.post(new RegisterRangeSelectItemModelPropertyEvent());
        launcher.post(new RegisterSpecialModelRendererEvent());
        launcher.post(new RegisterPictureInPictureRenderersEvent());
        launcher.post(new RegisterRenderPipelinesEvent());
        launcher.post(new RegisterRenderStateModifiersEvent());
        launcher.post(NeoForge.EVENT_BUS, new RegisterClientCommandsEvent(CLIENT_COMMANDS));
    }

    static void printClient(Launcher launcher, PrintStream out) {
        RegisterMenuScreensEvent screens = launcher.lastPosted(RegisterMenuScreensEvent.class);
        if (screens != null) {
            out.println("== menu screens: " + ids(BuiltInRegistries.MENU, screens.getScreens().keySet()));
        }
        EntityRenderersEvent.RegisterRenderers renderers = launcher.lastPosted(EntityRenderersEvent.RegisterRenderers.class);
        if (renderers != null) {
            out.println("== entity renderers: " + ids(BuiltInRegistries.ENTITY_TYPE, renderers.getEntityRenderers().keySet()));
            out.println("== block entity renderers: "
                    + ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, renderers.getBlockEntityRenderers().keySet()));
        }
        RegisterParticleProvidersEvent particles = launcher.lastPosted(RegisterParticleProvidersEvent.class);
        if (particles != null) {
            out.println("== particle providers: " + ids(BuiltInRegistries.PARTICLE_TYPE, particles.getSpriteSets().keySet()));
        }
        RegisterKeyMappingsEvent keys = launcher.lastPosted(RegisterKeyMappingsEvent.class);
        if (keys != null) {
            List<String> names = new ArrayList<>();
            for (KeyMapping key : keys.getKeyMappings()) {
                names.add(key.getName());
            }
            out.println("== key mappings: " + names + " in categories " + keys.getCategories());
        }
        RegisterGuiLayersEvent layers = launcher.lastPosted(RegisterGuiLayersEvent.class);
        if (layers != null) {
            List<String> placed = new ArrayList<>();
            for (RegisterGuiLayersEvent.Placed p : layers.getLayers()) {
                placed.add(p.id() + " (" + p.where() + ")");
            }
            out.println("== GUI layers: " + placed);
        }
        out.println("== client commands: " + CLIENT_COMMANDS.getRoot().getChildren().stream().map(n -> "/" + n.getName()).toList());
    }

    private static <T> List<String> ids(Registry<T> registry, Iterable<? extends T> values) {
        List<String> ids = new ArrayList<>();
        for (T value : values) {
            Identifier id = registry.getKey(value);
            ids.add(id == null ? String.valueOf(value) : id.toString());
        }
        return ids;
    }
}
