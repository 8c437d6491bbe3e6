// The stand-in host's start: the server part (see Launcher).
package standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.DataFiles;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.neoforged.neoforge.client.ClientCommandHandler;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A stand-in server with the overworld, the nether and the end, one player ("Dev") standing in
 * the overworld, and the command tree the mods registered. Commands run as that player typed them.
 */
public final class StandInWorld {
    private final Launcher launcher;
    private final PrintStream out;
    private MinecraftServer server;
    /** The data read at start, kept for the loot tables the server loads from it. */
    private DataFiles data;
    private ServerPlayer player;
    private Component actionBarPrinted;
    private List<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes = List.of();

    StandInWorld(Launcher launcher, PrintStream out) {
        this.launcher = launcher;
        this.out = out;
    }

    void start() {
        // On the client the server is the single-player one, in the same process.
        server = launcher.dist().isClient()
                ? new net.minecraft.client.server.IntegratedServer(loadData(), Path.of(System.getProperty("standin.gamedir", ".")))
                : new MinecraftServer(loadData(), Path.of(System.getProperty("standin.gamedir", ".")));
        if (data != null) out.println("[start] loot tables loaded: "
                + server.reloadableRegistries().load(data, warning -> out.println("[start] data: " + warning)));
        server.getRecipeManager().replaceRecipes(recipes);
        if (data != null) out.println("[start] advancements loaded: "
                + server.getAdvancements().load(data, warning -> out.println("[start] data: " + warning)));
        ServerLifecycleHooks.setCurrentServer(server);
        server.addLevel(new ServerLevel(server, Level.OVERWORLD, server.registryAccess(), 0L));
        server.addLevel(new ServerLevel(server, Level.NETHER, server.registryAccess(), 0L));
        server.addLevel(new ServerLevel(server, Level.END, server.registryAccess(), 0L));
        launcher.post(NeoForge.EVENT_BUS, new TagsUpdatedEvent.ServerDataLoad(server.registryAccess()));
        launcher.post(NeoForge.EVENT_BUS, new ServerAboutToStartEvent(server));
        launcher.post(NeoForge.EVENT_BUS, new RegisterCommandsEvent(server.getCommandDispatcher()));
        loadLevels();
        launcher.post(NeoForge.EVENT_BUS, new ServerStartedEvent(server));
        out.println("[start] server started with " + server.levelKeys().size() + " levels");
        join("Dev");
    }

    /** Each level's blocks, block entities and entities, as the last stop in this game dir saved them. */
    private void loadLevels() {
        for (ServerLevel level : server.getAllLevels()) {
            try {
                net.minecraft.world.level.storage.LevelFiles.load(level);
            } catch (IOException | RuntimeException | LinkageError e) {
                launcher.fail("loading the saved " + level.dimension().identifier(), e);
            }
        }
    }

    /**
     * The game's data load: the data-driven registries and every registry's tags, read from the
     * data/ folders on the class path (the mod's and the stand-in's own vanilla and common tags).
     */
    private RegistryAccess loadData() {
        List<String> warnings = new ArrayList<>();
        RegistryAccess registries;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            data = DataFiles.fromClassPath(loader != null ? loader : StandInWorld.class.getClassLoader());
            registries = RegistryDataLoader.load(data, warnings::add);
            recipes = net.minecraft.world.item.crafting.RecipeManager.read(data, warnings::add);
        } catch (IOException e) {
            launcher.fail("reading the data on the class path", e);
            return new RegistryAccess.ImmutableRegistryAccess(List.of());
        }
        List<String> loaded = new ArrayList<>();
        long tags = registries.registries().mapToLong(r -> {
            if (r.size() > 0 && !BuiltInRegistries.lookup(r.key()).isPresent()) {
                loaded.add(r.key().identifier().getPath() + " " + r.size());
            }
            return r.getTags().count();
        }).sum();
        out.println("[start] data loaded: " + tags + " tags; registries " + loaded + "; " + recipes.size() + " recipes");
        for (String warning : warnings) {
            out.println("[start] data: " + warning);
        }
        return registries;
    }

    /** A player joins the overworld, at its spawn. */
    public ServerPlayer join(String name) {
        ServerLevel overworld = server.overworld();
        ServerPlayer joined = new ServerPlayer(server, overworld,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name));
        joined.snapTo(0.5, 64, 0.5, 0f, 0f);
        joined.connection.loggedIn = true;
        try {
            // Placing the player adds it to its level, which posts EntityJoinLevelEvent, as the game does.
            server.getPlayerList().placeNewPlayer(joined);
        } catch (RuntimeException | LinkageError e) {
            launcher.fail("adding " + name + " to the level", e);
        }
        ClientStart.connect(joined);
        launcher.post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedInEvent(joined));
        if (player == null) {
            player = joined;
        }
        out.println("[start] " + name + " joined " + overworld.dimension().identifier());
        return joined;
    }

    /** A player leaves the game: logged out, off the player list and out of their level. */
    public void leave(ServerPlayer who) {
        launcher.post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedOutEvent(who));
        server.getPlayerList().remove(who);
        who.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        out.println("[stop] " + who.getGameProfile().name() + " left");
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player;
    }

    /**
     * Runs a command line as the player typed it in chat; gives back its replies. As NeoForge does,
     * the client's own command tree gets the line first, and what it doesn't have goes to the server.
     */
    public List<String> command(String line) {
        List<String> replies = new ArrayList<>();
        String command = line.startsWith("/") ? line.substring(1) : line;
        int chatBefore = Minecraft.getInstance().gui.getChat().messages().size();
        if (ClientCommandHandler.runCommand(command)) {
            replies.addAll(sentSince(PacketDistributor.sent().size(), player.receivedMessages().size(), chatBefore));
            return replies;
        }
        CommandSource printer = CommandSource.printing(message -> replies.add(message.getString()));
        CommandSourceStack source = sourceOf(player).withSource(printer);
        int sentBefore = PacketDistributor.sent().size();
        int heardBefore = player.receivedMessages().size();
        try {
            int result = server.getCommandDispatcher().execute(command, source);
            if (replies.isEmpty()) {
                replies.add("(done: " + result + ")");
            }
        } catch (CommandSyntaxException e) {
            replies.add("error: " + e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            replies.add("error: the command threw " + e);
        }
        replies.addAll(sentSince(sentBefore, heardBefore, chatBefore));
        return replies;
    }

    /**
     * The player as a command source: where they stand, looking where they look, with operator
     * rights (a development world with cheats on).
     */
    public CommandSourceStack sourceOf(ServerPlayer who) {
        return new CommandSourceStack(CommandSource.NULL, who.position(), new Vec2(who.getXRot(), who.getYRot()),
                who.level(), 4, who.getGameProfile().name(), who.getDisplayName(), server, who);
    }

    /**
     * What the player was sent since then: chat and action-bar lines, and payloads with their texts;
     * then what the client showed in its chat itself.
     */
    List<String> sentSince(int before, int heardBefore, int chatBefore) {
        List<String> lines = new ArrayList<>();
        List<ServerPlayer.ReceivedMessage> heard = player.receivedMessages();
        for (ServerPlayer.ReceivedMessage m : heard.subList(Math.min(heardBefore, heard.size()), heard.size())) {
            lines.add((m.overlay() ? "(action bar) " : "(chat) ") + m.message().getString());
        }
        List<Component> chat = Minecraft.getInstance().gui.getChat().messages();
        for (Component m : chat.subList(Math.min(chatBefore, chat.size()), chat.size())) {
            lines.add("(chat) " + m.getString());
        }
        Component actionBar = Minecraft.getInstance().gui.overlayMessage();
        if (actionBar != null && actionBar != actionBarPrinted) {
            lines.add("(action bar) " + actionBar.getString());
        }
        actionBarPrinted = actionBar;
        List<PacketDistributor.Sent> sent = PacketDistributor.sent();
        for (PacketDistributor.Sent s : sent.subList(Math.min(before, sent.size()), sent.size())) {
            if (s.to() != player) {
                continue;
            }
            StringBuilder line = new StringBuilder("(sent to " + player.getGameProfile().name() + ": " + s.payload().type().id());
            if (s.payload() instanceof Record record) {
                for (java.lang.reflect.RecordComponent c : record.getClass().getRecordComponents()) {
                    if (Component.class.isAssignableFrom(c.getType())) {
                        try {
                            line.append(" \"").append(((Component) c.getAccessor().invoke(record)).getString()).append('"');
                        } catch (ReflectiveOperationException | RuntimeException e) {
                            line.append(" ?");
                        }
                    }
                }
            }
            lines.add(line.append(')').toString());
        }
        return lines;
    }

    /** Runs n server ticks; gives back what was sent to the player meanwhile. */
    public List<String> tick(int n) {
        int sentBefore = PacketDistributor.sent().size();
        int heardBefore = player.receivedMessages().size();
        int chatBefore = Minecraft.getInstance().gui.getChat().messages().size();
        for (int i = 0; i < n; i++) {
            try {
                server.tickServer(() -> true);
            } catch (RuntimeException | LinkageError e) {
                launcher.fail("tick " + server.getTickCount(), e);
            }
        }
        return sentSince(sentBefore, heardBefore, chatBefore);
    }

    /** The command tree, one line per path from the root to a command that runs. */
    public List<String> commandPaths() {
        List<String> paths = new ArrayList<>();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommandDispatcher();
        for (CommandNode<CommandSourceStack> child : dispatcher.getRoot().getChildren()) {
            walk(child, "/" + child.getUsageText(), paths, 0);
        }
        return paths;
    }

    private static void walk(CommandNode<CommandSourceStack> node, String path, List<String> paths, int depth) {
        if (node.getCommand() != null) {
            paths.add(path);
        }
        if (depth > 12) {
            return;
        }
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            walk(child, path + " " + child.getUsageText(), paths, depth + 1);
        }
    }

    void printCommands() {
        List<String> paths = commandPaths();
        out.println("== commands (" + paths.size() + "):");
        for (String p : paths) {
            out.println("   " + p);
        }
    }

    void stop() {
        if (server == null) {
            return;
        }
        launcher.post(NeoForge.EVENT_BUS, new ServerStoppingEvent(server));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            launcher.post(NeoForge.EVENT_BUS, new PlayerEvent.PlayerLoggedOutEvent(p));
            server.getPlayerList().remove(p);
        }
        // The game saves the world (players, blocks, block entities, entities, the levels' data) as it stops.
        server.saveEverything(false, true, true);
        server.halt(false);
        launcher.post(NeoForge.EVENT_BUS, new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
        out.println("[stop] server stopped");
    }
}
