package com.renronix.allayfolks.client;

import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.BuilderPayloads;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * What the builder screens watch: one builder whose building is shown in the world and one whose block list
 * is tracked. The picks and the pinned items are saved per world in a config file, and the server is asked
 * about the watched builders every second.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class BuilderWatch {
    /**
     * Picks for every world share this one file, each key prefixed with the world key, as in
     * "local:MyWorld.shown".
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("allayfolks-builder-watch.properties");
    /**
     * Ticks between asks. At the game's 20 ticks a second, this is one ask a second.
     */
    private static final int EVERY_TICKS = 20;
    /** Ticks to wait before asking for the shown building's shape again. */
    private static final int SHAPE_AGAIN_TICKS = 100;
    /** Key of the current world or server in the file, null once logged out. */
    @Nullable private static String world;
    @Nullable private static UUID shown;
    @Nullable private static UUID tracked;
    @Nullable private static BuilderPayloads.WatchedPayload lastShown;
    @Nullable private static BuilderPayloads.WatchedPayload lastTracked;
    private static boolean wantShape;
    /**
     * Counts up to EVERY_TICKS. Setting it to EVERY_TICKS - n makes the next send come n ticks
     * later.
     */
    private static int ticks;
    /** The player's tick count at the last shape ask. */
    private static int shapeAskedAt = -SHAPE_AGAIN_TICKS;
    /** The builder whose list a screen shows. {@code listRows} means its list came in after being asked for. */
    @Nullable private static UUID listing;
    private static boolean listRows;
    /**
     * Set once a send has asked for the listed builder's list. listRows turns true only on an
     * answer after that, so an answer sent before the list was asked for doesn't count.
     */
    private static boolean askedRows;

    private BuilderWatch() {}

    /** Ask for the shown builder's shape again on the next send. */
    public static void askShapeAgain() {
        wantShape = true;
        // Makes the next send ask at once: from -100, now - shapeAskedAt is at least 100 for any
        // now of 0 or more.
        shapeAskedAt = -SHAPE_AGAIN_TICKS;
    }

    public static void setShown(@Nullable UUID allay, boolean on) {
        if (allay == null) return;
        if (on) {
            // A different builder's old answer would otherwise show as this one's.
            if (!allay.equals(shown)) lastShown = null;
            shown = allay;
            // The shape is asked for again only once an answer reports it as wanted (see
            // received).
            wantShape = false;
        } else if (allay.equals(shown)) {
            shown = null;
            lastShown = null;
        }
        save();
        // The next send comes two ticks later instead of up to a second later.
        ticks = EVERY_TICKS - 2;
    }

    public static boolean isTracked(@Nullable UUID allay) {
        return allay != null && allay.equals(tracked);
    }

    public static void setTracked(@Nullable UUID allay, boolean on) {
        if (allay == null) return;
        if (on) {
            // a newly tracked builder keeps the shown answer only if its list already came with it
            if (!allay.equals(tracked))
                lastTracked = allay.equals(shown) && allay.equals(listing) && listRows ? lastShown : null;
            tracked = allay;
        } else if (allay.equals(tracked)) {
            tracked = null;
            lastTracked = null;
        }
        save();
        ticks = EVERY_TICKS - 2;
    }

    /** The last answer for the shown builder, or null. */
    @Nullable
    public static BuilderPayloads.WatchedPayload shownInfo() {
        return shown == null ? null : lastShown;
    }

    /** The last answer for the tracked builder, or null. */
    @Nullable
    public static BuilderPayloads.WatchedPayload trackedInfo() {
        return tracked == null ? null : lastTracked;
    }

    /** Whether a builder is tracked. */
    public static boolean tracking() {
        return tracked != null;
    }

    /**
     * Sets the builder whose list a screen shows, and asks for it on the next tick.
     */
    public static void setListing(@Nullable UUID allay) {
        listing = allay;
        listRows = false;
        askedRows = false;
        // A null listing leaves the timer as it is.
        if (allay != null) ticks = EVERY_TICKS - 1;
    }

    /**
     * A builder's last answer for a list: the tracked one's, or the shown one's once it is the listed builder
     * and its list was asked for and came in.
     */
    @Nullable
    public static BuilderPayloads.WatchedPayload listInfo(@Nullable UUID allay) {
        if (allay == null) return null;
        if (allay.equals(tracked)) return lastTracked;
        return allay.equals(shown) && allay.equals(listing) && listRows ? lastShown : null;
    }

    /** The shown builder's id. */
    @Nullable
    public static UUID shownId() {
        return shown;
    }

    /** The tracked builder's id. */
    @Nullable
    public static UUID trackedId() {
        return tracked;
    }

    /** Items pinned in the lists, saved per world. */
    private static final java.util.Set<net.minecraft.resources.Identifier> PINS = new java.util.LinkedHashSet<>();

    public static java.util.Set<net.minecraft.resources.Identifier> pins() {
        return java.util.Collections.unmodifiableSet(PINS);
    }

    public static void togglePin(net.minecraft.resources.Identifier item) {
        if (!PINS.remove(item)) PINS.add(item);
        save();
    }

    @SubscribeEvent
    static void onLogIn(ClientPlayerNetworkEvent.LoggingIn event) {
        world = worldKey();
        load();
        ticks = EVERY_TICKS - 10; // first ask soon after joining
    }

    @SubscribeEvent
    static void onLogOut(ClientPlayerNetworkEvent.LoggingOut event) {
        world = null;
        shown = null;
        tracked = null;
        lastShown = null;
        lastTracked = null;
        wantShape = false;
        // This also clears listRows and askedRows, and leaves the timer as it is.
        setListing(null);
        // load fills the pins again for the next world.
        PINS.clear();
    }

    /**
     * Asks the server about the shown and the tracked builder every second. The shape is asked for only while it
     * is wanted, and at most once every {@code SHAPE_AGAIN_TICKS}.
     */
    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A null world means logged out, or the world had no key. Nothing is sent then.
        if (minecraft.player == null || minecraft.getConnection() == null || world == null) return;
        if (++ticks < EVERY_TICKS) return;
        ticks = 0;
        int now = minecraft.player.tickCount;
        // Local copies, so both sends below see the same pair.
        UUID showing = shown;
        UUID tracking = tracked;
        if (showing != null) {
            // also ask again when the player's tick count went back, as after a respawn
            boolean shape = wantShape && (now - shapeAskedAt >= SHAPE_AGAIN_TICKS || now < shapeAskedAt);
            if (shape) shapeAskedAt = now;
            // the list comes along when the shown builder is also tracked or listed
            ClientPacketDistributor.sendToServer(new BuilderPayloads.WatchPayload(showing.toString(), shape,
                    showing.equals(tracking) || showing.equals(listing)));
            // This only marks the list as asked for. listRows waits for the answer in received.
            if (showing.equals(listing)) askedRows = true;
        }
        // When the shown builder is also tracked, its send above already carried the list, so it
        // is asked for only once.
        if (tracking != null && !tracking.equals(showing)) ClientPacketDistributor.sendToServer(new BuilderPayloads.WatchPayload(tracking.toString(), false, true));
    }

    /** The server's answer about a watched builder. */
    public static void received(BuilderPayloads.WatchedPayload watched) {
        UUID id;
        // An answer whose id doesn't parse is dropped.
        try { id = UUID.fromString(watched.allayUuid()); } catch (IllegalArgumentException e) { return; }
        // Status 2 ends the watch. Only status 0 with a state is kept as an answer. Any other
        // status changes nothing.
        boolean gone = watched.status() == 2;
        boolean here = watched.status() == 0 && watched.state() != null;
        if (id.equals(tracked)) {
            // This also clears lastTracked and saves.
            if (gone) setTracked(id, false);
            else if (here) lastTracked = watched;
        }
        if (id.equals(shown)) {
            // gone, or its building no longer placed: stop showing it
            if (gone || here && !watched.state().placed()) {
                BlueprintGhost.hideShown();
                // This clears shown and lastShown and saves the file.
                setShown(id, false);
            }
            else if (here) {
                lastShown = watched;
                if (askedRows && id.equals(listing)) listRows = true;
                // Shape asks go on for as long as the ghost reports that it still wants the shape.
                wantShape = BlueprintGhost.watched(watched.entityId(), watched.state());
            }
        }
    }

    /**
     * The key for the current world: the save folder's name on single player, the server's address otherwise,
     * or null if neither is known.
     */
    @Nullable
    private static String worldKey() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSingleplayerServer() != null) {
            Path root = minecraft.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // getFileName is null only for a file system root. The whole path is used then.
            return "local:" + (root.getFileName() == null ? root : root.getFileName());
        }
        ServerData server = minecraft.getCurrentServer();
        // The address is used as typed, so one server reached by two addresses keeps two sets of
        // picks.
        return server == null ? null : "server:" + server.ip;
    }

    private static Properties read() {
        Properties properties = new Properties();
        if (Files.isRegularFile(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException | IllegalArgumentException exception) {
                AllayFolks.LOGGER.debug("allayfolks builder watch: can't read {}: {}", FILE, exception.getMessage());
            }
        }
        return properties;
    }

    private static void load() {
        // Cleared before the world check, so a world without a key starts with nothing shown or
        // tracked.
        shown = null;
        tracked = null;
        lastShown = null;
        lastTracked = null;
        if (world == null) return;
        Properties properties = read();
        shown = uuid(properties.getProperty(world + ".shown"));
        tracked = uuid(properties.getProperty(world + ".tracked"));
        PINS.clear();
        // Blank entries are skipped, so "a,,b" gives two pins, and a missing key gives none.
        for (String id : properties.getProperty(world + ".pins", "").split(","))
            { var item = net.minecraft.resources.Identifier.tryParse(id.trim()); if (!id.isBlank() && item != null) PINS.add(item); }
        wantShape = shown != null; // ask for the shown builder's shape again
    }

    private static void save() {
        if (world == null) return;
        Properties properties = read(); // keep other worlds' picks
        put(properties, world + ".shown", shown);
        put(properties, world + ".tracked", tracked);
        // The key is removed rather than left empty, so load finds no pins.
        if (PINS.isEmpty()) properties.remove(world + ".pins");
        else properties.setProperty(world + ".pins", String.join(",", PINS.stream().map(Object::toString).toList()));
        try {
            // The config folder may not exist yet.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                properties.store(writer, "Allay Folks: builders watched per world (the building shown, the list tracked)");
            }
        } catch (IOException exception) {
            AllayFolks.LOGGER.debug("allayfolks builder watch: can't write {}: {}", FILE, exception.getMessage());
        }
    }

    private static void put(Properties properties, String key, @Nullable UUID value) {
        // Removing the key makes load read it back as null.
        if (value == null) properties.remove(key);
        else properties.setProperty(key, value.toString());
    }

    @Nullable
    private static UUID uuid(@Nullable String text) {
        try {
            // Blank or malformed text gives null instead of throwing.
            return text == null || text.isBlank() ? null : UUID.fromString(text.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
