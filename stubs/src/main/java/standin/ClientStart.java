// The stand-in host's start: the client part (see Launcher).
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.serialization.JsonOps;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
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
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.joml.Matrix4f;

/**
 * Posts the client's mod-bus events in NeoForge's order, builds the renderers they registered and
 * prints what was registered; then runs the client beside the server (see StandInClient).
 */
final class ClientStart {
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = ClientCommandHandler.getDispatcher();

    private ClientStart() {
    }

    static void postClientEvents(Launcher launcher) {
        launcher.post(new FMLClientSetupEvent());
        net.minecraft.client.gui.screens.MenuScreens.register(net.minecraft.world.inventory.MenuType.MERCHANT, (menu, inventory, title) -> new net.minecraft.client.gui.screens.inventory.MerchantScreen((net.minecraft.world.inventory.MerchantMenu) menu, inventory, title));
        launcher.post(new RegisterMenuScreensEvent());
        EntityRenderersEvent.RegisterRenderers renderers = launcher.post(new EntityRenderersEvent.RegisterRenderers());
        launcher.post(new RegisterKeyMappingsEvent());
        launcher.post(new RegisterGuiLayersEvent());
        launcher.post(new RegisterParticleProvidersEvent());
        launcher.post(new AddClientReloadListenersEvent());
        // The client's resources load: GeckoLib's animation files go into its cache.
        try {
            com.geckolib.cache.GeckoLibResources.loadAnimations(ClientStart.class.getClassLoader());
        } catch (java.io.IOException | RuntimeException e) {
            launcher.fail("loading GeckoLib's animation files", e);
        }
        launcher.post(new RegisterClientExtensionsEvent());
        launcher.post(new RegisterColorHandlersEvent.ItemTintSources());
        launcher.post(new RegisterConditionalItemModelPropertyEvent());
        launcher.post(new RegisterRangeSelectItemModelPropertyEvent());
        launcher.post(new RegisterSpecialModelRendererEvent());
        launcher.post(new RegisterPictureInPictureRenderersEvent());
        launcher.post(new RegisterRenderPipelinesEvent());
        launcher.post(new RegisterRenderStateModifiersEvent());
        launcher.post(NeoForge.EVENT_BUS, new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        RegisterSpecialModelRendererEvent special = launcher.lastPosted(RegisterSpecialModelRendererEvent.class);
        launcher.post(new EntityRenderersEvent.AddLayers(buildRenderers(launcher, renderers, special), Map.of()));
        client = new StandInClient(launcher);
        NeoForge.EVENT_BUS.addListener(client::leave);
        NeoForge.EVENT_BUS.addListener(client::respawned);
        NeoForge.EVENT_BUS.addListener(client::serverTickPre);
        NeoForge.EVENT_BUS.addListener(client::serverTickPost);
    }

    private static StandInClient client;

    /**
     * A player is joining the server: the client connects before the server posts the login
     * event, as the game's login does, so what the mods send at login reaches it.
     */
    static void connect(ServerPlayer player) {
        if (client != null) {
            client.join(player);
        }
    }

    /**
     * Builds the registered entity, block entity and special item renderers from their factories
     * into the dispatchers, as the game does once the resources are loaded; gives back the entity
     * renderers for AddLayers.
     */
    private static Map<EntityType<?>, EntityRenderer<?, ?>> buildRenderers(Launcher launcher,
            EntityRenderersEvent.RegisterRenderers registered, RegisterSpecialModelRendererEvent special) {
        Minecraft minecraft = Minecraft.getInstance();
        Map<EntityType<?>, EntityRenderer<?, ?>> built = new LinkedHashMap<>();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.getEntityModels());
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : registered.getEntityRenderers().entrySet()) {
            try {
                EntityRenderer<?, ?> renderer = e.getValue().create(context);
                minecraft.getEntityRenderDispatcher().register(e.getKey(), renderer);
                built.put(e.getKey(), renderer);
            } catch (RuntimeException | LinkageError ex) {
                launcher.fail("building the renderer of " + BuiltInRegistries.ENTITY_TYPE.getKey(e.getKey()), ex);
            }
        }
        BlockEntityRendererProvider.Context blockContext = new BlockEntityRendererProvider.Context(minecraft.getEntityModels());
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider> e : registered.getBlockEntityRenderers().entrySet()) {
            try {
                minecraft.getBlockEntityRenderDispatcher().register(e.getKey(), e.getValue().create(blockContext));
            } catch (RuntimeException | LinkageError ex) {
                launcher.fail("building the renderer of " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(e.getKey()), ex);
            }
        }
        if (special != null) {
            SpecialModelRenderer.BakingContext baking = new SpecialModelRenderer.BakingContext(minecraft.getEntityModels());
            special.getRenderers().forEach((id, codec) -> {
                try {
                    SpecialModelRenderer.Unbaked<?> unbaked = codec.decode(JsonOps.INSTANCE, Map.of()).result().orElseThrow();
                    SPECIAL_RENDERERS.put(id, unbaked.bake(baking));
                } catch (RuntimeException | LinkageError ex) {
                    launcher.fail("baking the special item renderer " + id, ex);
                }
            });
        }
        return built;
    }

    /** The special item renderers, baked (see buildRenderers). */
    static final Map<Identifier, SpecialModelRenderer<?>> SPECIAL_RENDERERS = new LinkedHashMap<>();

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
        out.println("== renderers built: " + Minecraft.getInstance().getEntityRenderDispatcher().renderers().size()
                + " entity, " + Minecraft.getInstance().getBlockEntityRenderDispatcher().renderers().size()
                + " block entity, " + SPECIAL_RENDERERS.size() + " special item " + SPECIAL_RENDERERS.keySet());
        if (client != null) {
            client.out = out;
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

    /**
     * The client the game runs beside its server: when a player joins, a client level and a local
     * player for them with the connection both ways; after each server tick a client tick (what the
     * server sent, the mirrored level, ClientTickEvent, the screen's tick) and one frame drawn (the
     * GUI layers, the screen, each entity and block entity with its renderer).
     */
    static final class StandInClient {
        private final Launcher launcher;
        private final java.util.Set<String> reported = new java.util.HashSet<>();
        private final java.util.Set<String> drawn = new java.util.LinkedHashSet<>();
        PrintStream out = System.out;
        private ServerPlayer served;
        private int serverProblems;
        private int clientProblems;

        StandInClient(Launcher launcher) {
            this.launcher = launcher;
        }

        /**
         * A player joins: the client plays them, unless it already plays someone in this world; then
         * they are added to its player list.
         */
        void join(ServerPlayer player) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getConnection() != null && minecraft.getConnection().serverPlayer() != null) {
                PlayerInfo info = new PlayerInfo(player.getGameProfile());
                info.setGameMode(player.gameMode.getGameModeForPlayer());
                minecraft.getConnection().addPlayer(info);
                return;
            }
            if (served != null && served.connection.client != null) {
                served.connection.client.close();
            }
            served = player;
            serverProblems = 0;
            clientProblems = 0;
            ClientLevel level = new ClientLevel(player.level().dimension(), player.level().registryAccess());
            ClientPacketListener connection = new ClientPacketListener(player);
            // The player list holds everyone on the server, this player too.
            for (ServerPlayer listed : player.level().getServer().getPlayerList().getPlayers()) {
                PlayerInfo info = new PlayerInfo(listed.getGameProfile());
                info.setGameMode(listed.gameMode.getGameModeForPlayer());
                connection.addPlayer(info);
            }
            minecraft.setSingleplayerServer(player.level().getServer() instanceof IntegratedServer integrated ? integrated : null);
            LocalPlayer local = new LocalPlayer(level, player.getGameProfile(), connection);
            local.input = new KeyboardInput(minecraft.options);
            local.setId(player.getId());
            local.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            minecraft.level = level;
            minecraft.gameMode = new MultiPlayerGameMode();
            minecraft.player = local;
            level.addEntity(local);
            connection.tick();
            launcher.post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingIn(local));
        }

        /** The player the client plays respawned as a new player object: the client plays that one now. */
        void respawned(PlayerEvent.PlayerRespawnEvent event) {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (served != null && connection != null && event.getEntity() instanceof ServerPlayer player
                    && connection.serverPlayer() == player) {
                served = player;
            }
        }

        void leave(PlayerEvent.PlayerLoggedOutEvent event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.getConnection() != null && event.getEntity() != served) {
                minecraft.getConnection().removePlayer(event.getEntity().getUUID());
            }
            if (event.getEntity() != served || minecraft.getConnection() == null
                    || minecraft.getConnection().serverPlayer() != served) {
                return;
            }
            served = null;
            if (minecraft.player != null) {
                launcher.post(NeoForge.EVENT_BUS, new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            }
            minecraft.gui.setScreen(null);
            minecraft.disconnectFromWorld(Component.empty());
        }

        /** The server handles what its players' clients sent since its last tick. */
        void serverTickPre(ServerTickEvent.Pre event) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                player.connection.tick();
            }
        }

        /**
         * The game ticks its client on a loop of its own, whatever the server does; here one
         * client tick and then one frame run right after each server tick, on the thread that
         * posts ServerTickEvent.Post.
         */
        void serverTickPost(ServerTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            ClientPacketListener connection = minecraft.getConnection();
            if (connection == null) {
                // With no world the client ticks all the same.
                guard("the client's tick", () -> {
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                });
                return;
            }
            if (served == null || connection.serverPlayer() != served) {
                return;
            }
            launcher.post(NeoForge.EVENT_BUS, new ClientTickEvent.Pre());
            connection.tick();
            if (minecraft.player.input instanceof KeyboardInput keys) {
                Input before = keys.keyPresses;
                keys.tick();
                launcher.post(NeoForge.EVENT_BUS, new MovementInputUpdateEvent(minecraft.player, keys));
                minecraft.player.setShiftKeyDown(keys.keyPresses.shift());
                if (!keys.keyPresses.equals(before)) {
                    served.connection.receivePlayerInput(keys.keyPresses);
                }
            }
            // The player's own tick, between NeoForge's PlayerTickEvent.Pre and Post: it moves, and the move goes to the server.
            LocalPlayer self = minecraft.player;
            // Only aiStep runs between the two events, not the whole LocalPlayer.tick that the
            // game calls.
            guard("the player's tick", () -> {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(self));
                self.aiStep();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(self));
                connection.sendMove();
            });
            Screen screen = minecraft.gui.screen();
            if (screen != null) {
                guard("ticking " + screen.getClass().getSimpleName(), screen::tick);
            }
            if (minecraft.player != null && minecraft.gui.screen() == null) {
                minecraft.hitResult = pick(minecraft.player, minecraft.level);
                guard("the attack, use and pick keys", () -> handleKeybinds(minecraft));
            }
            launcher.post(NeoForge.EVENT_BUS, new ClientTickEvent.Post());
            frame(minecraft);
            report("server", served.connection.problems(), true);
            report("client", connection.problems(), false);
        }

        /** What the player looks at within reach: the nearest entity, else the first block that is not air. */
        private static HitResult pick(LocalPlayer player, ClientLevel level) {
            Vec3 eye = player.getEyePosition();
            Vec3 look = player.getViewVector(1.0F);
            // Block reach is a fixed 4.5 here, while the game reads the player's block interaction
            // range attribute; entities still use entityInteractionRange below.
            double reach = 4.5;
            Vec3 end = eye.add(look.scale(reach));
            Entity nearest = null;
            Vec3 nearestAt = null;
            // Every entity but the player is a candidate, tested against its plain bounding box;
            // the game's pick also leaves out spectators and entities that cannot be picked.
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == player) {
                    continue;
                }
                java.util.Optional<Vec3> at = entity.getBoundingBox().clip(eye, end);
                if (at.isPresent() && at.get().distanceTo(eye) <= player.entityInteractionRange()
                        && (nearestAt == null || at.get().distanceTo(eye) < nearestAt.distanceTo(eye))) {
                    nearest = entity;
                    nearestAt = at.get();
                }
            }
            BlockPos before = BlockPos.containing(eye);
            // Blocks are found by stepping along the ray 0.05 at a time and testing the state for
            // air, not by clipping against block shapes as the game does, so any block that is not
            // air stops the ray at its cell. The face comes from the cell stepped out of: from
            // before (0,64,0) into pos (1,64,0) the offset is (-1,0,0), giving WEST; with the eye
            // inside the block, the face is the one pointing back along the look.
            for (double t = 0; t <= reach; t += 0.05) {
                Vec3 at = eye.add(look.scale(t));
                BlockPos pos = BlockPos.containing(at);
                if (!level.getBlockState(pos).isAir()) {
                    if (nearestAt != null && nearestAt.distanceTo(eye) < t) {
                        break;
                    }
                    Direction face = Direction.getApproximateNearest(before.getX() - pos.getX(), before.getY() - pos.getY(),
                            before.getZ() - pos.getZ());
                    return new BlockHitResult(at, pos.equals(before) ? Direction.getApproximateNearest(look.reverse()) : face, pos, false);
                }
                before = pos;
            }
            if (nearest != null) {
                return new EntityHitResult(nearest, nearestAt);
            }
            return BlockHitResult.miss(end, Direction.getApproximateNearest(look.reverse()), BlockPos.containing(end));
        }

        /**
         * The inventory key opens the inventory; the attack, use and pick keys' clicks are each
         * posted as NeoForge does, and an attack or a use not cancelled reaches the world.
         */
        private static void handleKeybinds(Minecraft minecraft) {
            Options options = minecraft.options;
            while (options.keyInventory.consumeClick()) {
                minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
            }
            KeyMapping[] keys = {options.keyAttack, options.keyUse, options.keyPickItem};
            for (int button = 0; button < keys.length; button++) {
                while (keys[button].consumeClick()) {
                    InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                            new InputEvent.InteractionKeyMappingTriggered(button, keys[button], InteractionHand.MAIN_HAND));
                    if (event.isCanceled()) {
                        continue;
                    }
                    if (button == 0) {
                        // The attack key hits the entity looked at, or breaks the block looked at.
                        if (minecraft.hitResult instanceof EntityHitResult hit) {
                            minecraft.gameMode.attack(minecraft.player, hit.getEntity());
                        } else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                            // Only the click starts breaking; the game also goes on breaking each
                            // tick while the key is held, and that is not done here.
                            minecraft.gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
                        }
                        continue;
                    }
                    // The pick key (button 2) is posted like the others but then does nothing,
                    // where the game would pick the block or entity looked at.
                    if (button != 1) {
                        continue;
                    }
                    // Only the main hand is tried; when the main hand does nothing, the game goes
                    // on to try the off hand too.
                    if (minecraft.hitResult instanceof EntityHitResult hit) {
                        minecraft.gameMode.interact(minecraft.player, hit.getEntity(), InteractionHand.MAIN_HAND);
                    } else if (minecraft.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                        // A block click that passed goes on to use the held item in the air.
                        net.minecraft.world.InteractionResult onBlock = minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
                        if (!onBlock.consumesAction() && !(onBlock instanceof net.minecraft.world.InteractionResult.Fail)) {
                            minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
                        }
                    } else {
                        minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
                    }
                }
            }
        }

        private void report(String side, List<String> problems, boolean server) {
            int seen = server ? serverProblems : clientProblems;
            for (String p : problems.subList(Math.min(seen, problems.size()), problems.size())) {
                out.println("[" + side + "] handling a payload failed: " + p);
            }
            if (server) {
                serverProblems = problems.size();
            } else {
                clientProblems = problems.size();
            }
        }

        /**
         * One frame, in the game's order: RenderFrameEvent.Pre; the level (each entity and block
         * entity with its renderer, the custom geometry, then RenderLevelStageEvent.AfterLevel);
         * the GUI (RenderGuiEvent.Pre, each layer between its RenderGuiLayerEvent.Pre and Post);
         * then the open screen (after ScreenEvent.Render.Pre, unless that is cancelled).
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void frame(Minecraft minecraft) {
            // Every call in the frame uses a partial tick of 1.0, since here exactly one frame
            // follows each tick.
            launcher.post(NeoForge.EVENT_BUS, new RenderFrameEvent.Pre(minecraft.getDeltaTracker()));
            ClientLevel level = minecraft.level;
            if (level != null && minecraft.getCameraEntity() != null) {
                LevelRenderState levelState = new LevelRenderState();
                CameraRenderState camera = levelState.cameraRenderState;
                new net.minecraft.client.renderer.extract.LevelExtractor(levelState).extract(minecraft.getCameraEntity());
                SubmitNodeStorage submits = new SubmitNodeStorage();
                PoseStack pose = new PoseStack();
                drawLevel(minecraft, level, camera, submits, pose);
                guard("the level's custom geometry", () -> {
                    NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(levelState, submits, pose));
                    submits.draw();
                });
                // An identity matrix takes the place of the model-view matrix the game passes.
                guard("the level drawn", () -> NeoForge.EVENT_BUS.post(
                        new RenderLevelStageEvent.AfterLevel(levelState, new Matrix4f())));
            }
            int width = minecraft.getWindow().getGuiScaledWidth();
            int height = minecraft.getWindow().getGuiScaledHeight();
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(width, height);
            RegisterGuiLayersEvent layers = launcher.lastPosted(RegisterGuiLayersEvent.class);
            if (layers != null && !minecraft.gui.hud.isHidden() && !minecraft.options.hideGui) {
                // The game posts RenderGuiEvent.Post once the layers are drawn; only Pre is posted
                // here.
                guard("the GUI", () -> NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, minecraft.getDeltaTracker())));
                for (RegisterGuiLayersEvent.Placed placed : layers.getLayers()) {
                    guard("the GUI layer " + placed.id(), () -> {
                        if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, minecraft.getDeltaTracker(), placed.id()))
                                .isCanceled()) {
                            return;
                        }
                        placed.layer().render(graphics, minecraft.getDeltaTracker());
                        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, minecraft.getDeltaTracker(), placed.id()));
                    });
                }
            }
            Screen screen = minecraft.gui.screen();
            if (screen != null) {
                // The window position is used as it is; the game scales the mouse to GUI
                // coordinates (position times scaled width over window width) before it reaches a
                // screen.
                int mouseX = (int) minecraft.mouseHandler.xpos();
                int mouseY = (int) minecraft.mouseHandler.ypos();
                guard("drawing " + screen.getClass().getSimpleName(), () -> {
                    // The game also posts ScreenEvent.Render.Post after the screen draws; nothing
                    // follows it here.
                    if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, 1.0F)).isCanceled()) {
                        screen.extractRenderState(graphics, mouseX, mouseY, 1.0F);
                    }
                });
            }
        }

        /** Each entity (but the player seen from their own eyes) and block entity with its renderer. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void drawLevel(Minecraft minecraft, ClientLevel level, CameraRenderState camera, SubmitNodeStorage submits,
                PoseStack pose) {
            EntityRenderDispatcher entities = minecraft.getEntityRenderDispatcher();
            entities.setCameraPosition(camera.pos);
            for (Entity entity : level.entitiesForRendering()) {
                // The camera entity is always skipped, where the game draws it in third-person
                // view.
                if (entity == minecraft.getCameraEntity() || entities.getRenderer(entity) == null) {
                    continue;
                }
                String what = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
                guard("drawing " + what, () -> {
                    EntityRenderState state = entities.extractEntity(entity, 1.0F);
                    entities.submit(state, camera, entity.getX() - camera.pos.x, entity.getY() - camera.pos.y,
                            entity.getZ() - camera.pos.z, pose, submits);
                    submits.draw();
                    drew(what);
                });
            }
            BlockEntityRenderDispatcher blocks = minecraft.getBlockEntityRenderDispatcher();
            for (BlockEntity blockEntity : level.blockEntities()) {
                BlockEntityRenderer renderer = blocks.getRenderer(blockEntity);
                if (renderer == null) {
                    continue;
                }
                String what = String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
                guard("drawing " + what, () -> {
                    BlockEntityRenderState state = renderer.createRenderState();
                    renderer.extractRenderState(blockEntity, state, 1.0F, camera.pos, null);
                    pose.pushPose();
                    pose.translate(blockEntity.getBlockPos().getX() - camera.pos.x, blockEntity.getBlockPos().getY() - camera.pos.y,
                            blockEntity.getBlockPos().getZ() - camera.pos.z);
                    renderer.submit(state, pose, submits, camera);
                    pose.popPose();
                    submits.draw();
                    drew(what);
                });
            }
        }

        private void drew(String what) {
            if (drawn.add(what)) {
                out.println("[client] drew " + what);
            }
        }

        /** Runs one part of the client's tick or frame; a failure is told once, and the rest goes on. */
        private void guard(String what, Runnable part) {
            // A failure is caught and the rest of the tick or frame goes on, where in the game an
            // exception left uncaught here ends the client with a crash report.
            try {
                part.run();
            } catch (RuntimeException | LinkageError e) {
                String line = what + ": " + e;
                if (reported.add(line)) {
                    StringBuilder where = new StringBuilder();
                    for (StackTraceElement frame : e.getStackTrace()) {
                        if (frame.getClassName().startsWith("com.renronix")) {
                            where.append(" at ").append(frame.getClassName().substring(frame.getClassName().lastIndexOf('.') + 1))
                                    .append(':').append(frame.getLineNumber());
                            break;
                        }
                    }
                    out.println("[client] FAILED " + line + where);
                }
            }
        }
    }
}
