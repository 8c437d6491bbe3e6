/*
 * Client-side entry point that wires the mod's client pieces into the loader. The constructor
 * registers the client config and a config screen for it. Static event handlers then pair each
 * menu type with its screen class and each particle type with a sprite-set provider. They also
 * pair each entity and block entity type with a renderer, and hook a resource-reload listener that
 * empties the cap texture cache. Setup also hooks up the camera view and, only when Jordy's
 * Cookbook is installed, the chef buttons.
 */
package com.renronix.allayfolks;

import com.renronix.allayfolks.client.CameraView;
import com.renronix.allayfolks.client.ClientConfig;
import com.renronix.allayfolks.client.PanFluteNoteParticle;
import com.renronix.allayfolks.client.SlimeDripParticle;
import com.renronix.allayfolks.client.SmithFlashParticle;
import com.renronix.allayfolks.client.model.CapTextures;
import com.renronix.allayfolks.client.renderer.AllayChestRenderer;
import com.renronix.allayfolks.client.renderer.AllayDoorRenderer;
import com.renronix.allayfolks.client.renderer.AllayJarRenderer;
import com.renronix.allayfolks.client.renderer.AllayLanternRenderer;
import com.renronix.allayfolks.client.renderer.AllaySkullRenderer;
import com.renronix.allayfolks.client.renderer.BackpackBlockRenderer;
import com.renronix.allayfolks.client.renderer.BuilderCrateRenderer;
import com.renronix.allayfolks.client.renderer.BuilderToolboxRenderer;
import com.renronix.allayfolks.client.renderer.CameraRenderer;
import com.renronix.allayfolks.client.renderer.CloudRenderer;
import com.renronix.allayfolks.client.renderer.ModAllayRenderer;
import com.renronix.allayfolks.client.screen.AllayScreen;
import com.renronix.allayfolks.client.screen.BackpackScreen;
import com.renronix.allayfolks.client.screen.BuilderCrateScreen;
import com.renronix.allayfolks.client.screen.BuilderToolboxScreen;
import com.renronix.allayfolks.client.screen.ChefScreen;
import com.renronix.allayfolks.compat.CookbookChefButton;
import com.renronix.allayfolks.registry.ModBlockEntityTypes;
import com.renronix.allayfolks.registry.ModEntityTypes;
import com.renronix.allayfolks.registry.ModMenus;
import com.renronix.allayfolks.registry.ModParticles;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * The CLIENT dist on both annotations means the loader builds this class and delivers its events
 * only on a physical client, so a dedicated server never loads the client-only classes it
 * references.
 */
@Mod(value = "allayfolks", dist = Dist.CLIENT)
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public class AllayFolksClient {
    /**
     * The loader passes in this mod's ModContainer, which is where per-mod extension points and
     * configs are registered.
     */
    public AllayFolksClient(ModContainer container) {
        // ConfigurationScreen::new is the factory for the config button in the mod list; it builds
        // a generic screen from the configs registered on this container, so it also covers the
        // config registered on the next line.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // A CLIENT config is stored on each client and is not synced from a server.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
    }

    @SubscribeEvent
    static void clientSetup(FMLClientSetupEvent event) {
        // Runs before the compat check, so the camera hook is installed whether or not the
        // cookbook mod is present.
        CameraView.hookUp();
        // CookbookChefButton is only reached when the cookbook mod is loaded, so its references to
        // that mod's classes are never resolved on installs without it.
        if (ModList.get().isLoaded("jordyscookbook")) {
            // LinkageError covers NoClassDefFoundError and NoSuchMethodError raised while linking
            // against an incompatible cookbook; the failure is logged and client setup carries on
            // without the buttons.
            try {
                CookbookChefButton.register();
            } catch (LinkageError e) {
                //compat: older Jordy's Cookbook builds lack the API the chef's buttons link against.
                AllayFolks.LOGGER.warn("Jordy's Cookbook is too old for the chef's buttons (needs 2.0.4)");
            }
        }
    }

    @SubscribeEvent
    static void registerScreens(RegisterMenuScreensEvent event) {
        // Each lambda matches the screen constructor factory shape (menu, player inventory,
        // title); a menu type left out here would have no screen to open on the client.
        event.register(ModMenus.ALLAY.get(),
                (menu, inv, title) -> new AllayScreen(menu, inv, title));
        event.register(ModMenus.BACKPACK.get(),
                (menu, inv, title) -> new BackpackScreen(menu, inv, title));
        event.register(ModMenus.BUILDER_CRATE.get(),
                (menu, inv, title) -> new BuilderCrateScreen(menu, inv, title));
        event.register(ModMenus.BUILDER_TOOLBOX.get(),
                (menu, inv, title) -> new BuilderToolboxScreen(menu, inv, title));
        event.register(ModMenus.CHEF.get(),
                (menu, inv, title) -> new ChefScreen(menu, inv, title));
    }

    @SubscribeEvent
    static void registerReloadListeners(AddClientReloadListenersEvent event) {
        // The cast turns the lambda into a ResourceManagerReloadListener, whose single method
        // takes the resource manager. CapTextures.clear() then runs on every resource reload, so
        // nothing cached from the old resources survives it. The namespaced id keys this listener
        // within the reload event.
        event.addListener(AllayFolks.id("cap_textures"), (ResourceManagerReloadListener)
                manager -> CapTextures.clear());
    }

    @SubscribeEvent
    static void registerParticles(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands each provider the sprite set loaded for that particle type, so
        // every particle type needs matching particle definition and sprite resources.
        event.registerSpriteSet(ModParticles.SMITH_FLASH.get(), SmithFlashParticle.Provider::new);
        event.registerSpriteSet(ModParticles.PAN_FLUTE_NOTE.get(), PanFluteNoteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SLIME_DRIP.get(), SlimeDripParticle.Provider::new);
    }

    @SubscribeEvent
    static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // All eleven allay entity types below share the ModAllayRenderer constructor; the skull
        // entity is the only entity type here with its own renderer.
        event.registerEntityRenderer(ModEntityTypes.ALLAY_AXOLOTL.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_BASIC.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_MUSHROOM.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_SCULK.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_SLIME.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_UNDEAD.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_BEE.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_ENDER.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_BLAZE.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_GOLEM.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_SPIRIT.get(), ModAllayRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.ALLAY_SKULL.get(), AllaySkullRenderer::new);
        // One block entity renderer per block entity type; a type left out here would draw nothing
        // beyond what its block model provides.
        event.registerBlockEntityRenderer(ModBlockEntityTypes.ALLAY_JAR.get(), AllayJarRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.ALLAY_CHEST.get(), AllayChestRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.BUILDER_CRATE.get(), BuilderCrateRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.CAMERA.get(), CameraRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.BACKPACK.get(), BackpackBlockRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.BUILDER_TOOLBOX.get(), BuilderToolboxRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.ALLAY_HOME.get(), AllayDoorRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.ALLAY_LANTERN.get(), AllayLanternRenderer::new);
        event.registerBlockEntityRenderer(ModBlockEntityTypes.CLOUD.get(), CloudRenderer::new);
    }
}
