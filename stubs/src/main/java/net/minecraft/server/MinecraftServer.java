// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The server: its levels by dimension, its players, its command tree and its tick count. Work
 * handed to execute/submit runs at once, on the one thread there is.
 */
public class MinecraftServer implements java.util.concurrent.Executor {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final RegistryAccess registryAccess;
    private final Path serverDirectory;
    private final Thread thread = Thread.currentThread();
    private final net.minecraft.server.players.UserNameToIdResolver nameToIdCache = new net.minecraft.server.players.UserNameToIdResolver();
    private final Services services = new Services(nameToIdCache, name -> nameToIdCache.get(name)
            .map(e -> new com.mojang.authlib.GameProfile(e.id(), e.name())));
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();
    private int tickCount;
    private boolean running = true;

    public MinecraftServer(RegistryAccess registryAccess, Path serverDirectory) {
        this.registryAccess = registryAccess;
        this.serverDirectory = serverDirectory;
    }

    /** Adds a level to the server (the first added is the overworld unless one is keyed so). */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        ServerLevel overworld = levels.get(Level.OVERWORLD);
        return overworld != null ? overworld : levels.values().stream().findFirst().orElse(null);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return new ArrayList<>(levels.values());
    }

    public java.util.Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public Services services() {
        return services;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public CommandDispatcher<CommandSourceStack> getCommandDispatcher() {
        return dispatcher;
    }

    /** The server's command tree, as the Commands holder. */
    public net.minecraft.commands.Commands getCommands() {
        return new net.minecraft.commands.Commands(dispatcher);
    }

    /** The server console as a command source: level 4, at the overworld's origin; its replies are printed. */
    public CommandSourceStack createCommandSourceStack() {
        net.minecraft.commands.CommandSource console = net.minecraft.commands.CommandSource.printing(
                message -> System.out.println(message.getString()));
        return new CommandSourceStack(console, net.minecraft.world.phys.Vec3.ZERO, net.minecraft.world.phys.Vec2.ZERO,
                overworld(), 4, "Server", net.minecraft.network.chat.Component.literal("Server"), this, null);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The server's data: the data packs on the class path. */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return net.minecraft.server.packs.resources.ResourceManager.classpath("data");
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** A place in the world's folder (the world lives in "world" under the server directory). */
    public Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() {
        return recipeManager;
    }

    /** Sets the weather of every level. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        for (ServerLevel level : getAllLevels()) {
            level.setWeatherParameters(clearTime, rainTime, raining, thundering);
        }
    }

    /** Sets the difficulty of every level. */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean forced) {
        for (ServerLevel level : getAllLevels()) {
            level.setDifficulty(difficulty);
        }
    }

    /**
     * Saves the world into its folder: the players' files, then each level's blocks, block
     * entities and entities and its saved data; tells whether it went well.
     */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        playerList.saveAll();
        boolean saved = true;
        for (ServerLevel level : getAllLevels()) {
            try {
                net.minecraft.world.level.storage.LevelFiles.save(level);
            } catch (java.io.IOException e) {
                System.out.println("[server] couldn't save " + level + ": " + e);
                saved = false;
            }
            level.getDataStorage().saveAndJoin();
        }
        return saved;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** Runs one waiting task; tasks here run at once when handed over, so none ever wait. */
    public boolean pollTask() {
        return false;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        try {
            return CompletableFuture.completedFuture(task.get());
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * One server tick, as the game runs it: ServerTickEvent.Pre, then each level (LevelTickEvent.Pre,
     * its players' PlayerTickEvent.Pre, the level's own tick, PlayerTickEvent.Post, LevelTickEvent.Post),
     * the running game tests, then ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            List<ServerPlayer> players = playerList.getPlayers().stream().filter(p -> p.level() == level).toList();
            for (ServerPlayer player : players) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            }
            level.tick(haveTime);
            for (ServerPlayer player : players) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        // In a development run the game ticks the game tests that are running (in production the mod does).
        if (!net.neoforged.fml.loading.FMLEnvironment.isProduction()) {
            net.minecraft.gametest.framework.GameTestTicker.SINGLETON.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    public static class MultiplayerScope {
        public static final MultiplayerScope LAN = new MultiplayerScope();
    }
}
