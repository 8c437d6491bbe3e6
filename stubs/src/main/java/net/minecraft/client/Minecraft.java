// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/** The client: the player, the level, the options and the GUI. Nothing is drawn; the state is plain. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    /** The game folder, the one the integrated server keeps its world in. */
    public final File gameDirectory = new File(System.getProperty("standin.gamedir", "."));
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();

    private ServerData currentServer;
    private IntegratedServer singleplayerServer;
    private ResourceManager resourceManager = ResourceManager.classpath("assets");
    private Entity cameraEntity;
    private boolean paused;
    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final ModelManager modelManager = new ModelManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final BlockColors blockColors = new BlockColors();

    private final net.minecraft.client.renderer.block.BlockModelResolver blockModelResolver =
            new net.minecraft.client.renderer.block.BlockModelResolver();
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher =
            new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();

    public net.minecraft.client.renderer.block.BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    private Minecraft() {
        // A key binding in a text shows the key the client's mapping is bound to.
        net.minecraft.network.chat.contents.KeybindResolver.setKeyResolver(KeyMapping::createNameSupplier);
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The player's connection; none without a player. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The server a single-player world runs in, beside this client; null when playing elsewhere. */
    public void setSingleplayerServer(IntegratedServer server) {
        singleplayerServer = server;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** The entity the view is taken from; the player unless set otherwise. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    /** Either shift key held (scancodes 225 and 229). */
    public boolean hasShiftDown() {
        return InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    public boolean isPaused() {
        return paused;
    }

    public void pauseGame(boolean pauseOnly) {
        paused = true;
    }

    /** There is no window, so it never has focus. */
    public boolean isWindowActive() {
        return false;
    }

    public int getFps() {
        return 0;
    }

    /** Leaves the world: no player, level, connection or open screen remain. */
    public void disconnectFromWorld(Component reason) {
        if (player != null) {
            player.connection.close();
        }
        gui.setScreen(null);
        player = null;
        level = null;
        gameMode = null;
        hitResult = null;
        cameraEntity = null;
        singleplayerServer = null;
        currentServer = null;
    }

    /** Runs the task at once: the stand-in has a single thread. */
    public void schedule(Runnable task) {
        execute(task);
    }

    /** Runs the task at once: the stand-in has a single thread. */
    public void execute(Runnable task) {
        task.run();
    }

    /** There is no game loop to end. */
    public void stop() {
    }
}
