package com.renronix.allayfolks.client.screen;

import com.renronix.allayfolks.AllayFolks;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Keeps the cartographer's cells between game sessions.
 *
 * <p>One gzipped file per world or server holds, per map key, each cell and its stored value.
 * Every cell read back from the file is also listed as stale, for the screen to read again.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class MapDiskCache {

    private static final int VERSION = 1;
    /**
     * Thirty seconds; the tick check needs strictly more than this since the last save.
     */
    private static final long SAVE_EVERY_MS = 30_000;

    /**
     * Starts at class load, so the first timed save comes at least thirty seconds after that.
     */
    private static long savedAt = Util.getMillis();
    private static boolean changed;

    /** Called when a map cell was filled - the next save has something to write. */
    static void changed() {
        changed = true;
    }

    private MapDiskCache() {
    }

    @Nullable
    private static Path file() {
        var mc = Minecraft.getInstance();
        String id;
        if (mc.getSingleplayerServer() != null) {
            // The save folder's name on disk.
            id = "world_" + mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                    .toAbsolutePath().normalize().getFileName();
        } else if (mc.getCurrentServer() != null) {
            id = "server_" + mc.getCurrentServer().ip;
        } else {
            // No world - nothing to keep the map for.
            return null;
        }
        // Anything but letters, digits, '.', '_' and '-' becomes '_', so a ':' before a server's
        // port turns into '_' in the file name.
        return mc.gameDirectory.toPath().resolve("allayfolks").resolve("maps")
                .resolve(id.replaceAll("[^A-Za-z0-9._-]", "_") + ".dat");
    }

    /**
     * Reads the kept map into the two tables the screen works from. A file that cannot be read,
     * or was written at another version, is skipped - the map starts empty.
     */
    static void load(Map<String, Long2IntOpenHashMap> cells, Map<String, LongOpenHashSet> stale) {
        Path file = file();
        if (file == null || !Files.isRegularFile(file)) {
            return;
        }
        // Layout, in the order save() writes it: version, key count, then per key its name, its
        // cell count and that many pairs of long cell and int value.
        try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != VERSION) {
                return;
            }
            int dimensions = in.readInt();
            for (int d = 0; d < dimensions; d++) {
                String key = in.readUTF();
                int size = in.readInt();
                // A negative count from a damaged file throws here and is caught below as a
                // RuntimeException.
                var map = new Long2IntOpenHashMap(size);
                // An unknown cell reads as -1, not 0.
                map.defaultReturnValue(-1);
                var old = new LongOpenHashSet(size);
                for (int i = 0; i < size; i++) {
                    long cell = in.readLong();
                    map.put(cell, in.readInt());
                    old.add(cell);
                }
                // A key is put only once fully read; on a failure, earlier keys stay loaded and
                // the one being read is dropped.
                cells.put(key, map);
                stale.put(key, old);
            }
        } catch (IOException | RuntimeException e) {
            // A damaged file is only logged; it is rewritten the next time the map is kept.
            AllayFolks.LOGGER.warn("allayfolks: couldn't read the kept map {}", file, e);
        }
    }

    /** Writes the map as it now is, atomically - the old copy stays until the new one is whole. */
    static void save() {
        // Reset before the early return, so no world or an empty map doesn't bring a save every
        // tick; a failed write also waits for the next change.
        savedAt = Util.getMillis();
        changed = false;
        Path file = file();
        Map<String, Long2IntOpenHashMap> cells = CartographerScreen.keptCells();
        if (file == null || cells.isEmpty()) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (var out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temp)))) {
                out.writeInt(VERSION);
                out.writeInt(cells.size());
                for (var dimension : cells.entrySet()) {
                    out.writeUTF(dimension.getKey());
                    out.writeInt(dimension.getValue().size());
                    for (var cell : dimension.getValue().long2IntEntrySet()) {
                        out.writeLong(cell.getLongKey());
                        out.writeInt(cell.getIntValue());
                    }
                }
            }
            // Runs only after the stream is closed and the gzip trailer written; if writing fails,
            // the previous file is kept.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks: couldn't keep the map in {}", file, e);
        }
    }

    // Save the moment the connection ends.
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        save();
    }

    // And a long session is saved while it runs, once something changed and at least thirty
    //  seconds after the last save.
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Only while connected; a change made after logging out waits for the next session.
        if (changed && Minecraft.getInstance().getConnection() != null
                && Util.getMillis() - savedAt > SAVE_EVERY_MS) {
            save();
        }
    }
}
