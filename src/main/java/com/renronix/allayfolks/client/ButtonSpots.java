/*
 * Keeps drag-moved button spots and a few text values in one properties file in the config folder,
 * read once on first use and cached in a static field for the rest of the session. Every getter
 * and setter goes through the lazy load. Each setter writes the whole cached set back, so keys
 * from all callers end up in the same file.
 */
package com.renronix.allayfolks.client;

import com.renronix.allayfolks.AllayFolks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Small client-only prefs file remembering where the drag-movable Allay Folks buttons were moved to (drag
 * them with the right mouse button), keyed per button, and a few texts such as the roster's filter.
 */
public final class ButtonSpots {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("allayfolks-buttons.properties");
    private static Properties spots;

    private ButtonSpots() {}

    /**
     * The remembered spot, or {@code defaultSpot} if never moved.
     */
    public static int[] get(String key, int[] defaultSpot) {
        // A spot counts only if both its .x and .y keys parse. A missing key gives null, and
        // parseInt rejects that with NumberFormatException, so a key with only its .x entry stored
        // returns defaultSpot.
        Properties loaded = load();
        try {
            return new int[] { Integer.parseInt(loaded.getProperty(key + ".x")), Integer.parseInt(loaded.getProperty(key + ".y")) };
        } catch (NumberFormatException ignored) {
            return defaultSpot;
        }
    }

    public static void set(String key, int x, int y) {
        Properties loaded = load();
        loaded.setProperty(key + ".x", Integer.toString(x));
        loaded.setProperty(key + ".y", Integer.toString(y));
        save(loaded);
    }

    public static String getText(String key, String fallback) {
        return load().getProperty(key, fallback);
    }

    public static void setTexts(Map<String, String> values) {
        var properties = load();
        // Entries are added or replaced one by one, and keys not in values keep their old values.
        values.forEach(properties::setProperty);
        save(properties);
    }

    private static void save(Properties loaded) {
        try (Writer writer = Files.newBufferedWriter(FILE)) {
            loaded.store(writer, "Where the Allay Folks buttons were moved to (drag them with the right mouse button), and the roster's filter");
        } catch (IOException exception) {
            AllayFolks.LOGGER.warn("Couldn't save {}", FILE, exception);
        }
    }

    private static Properties load() {
        // The file is read only once, and later calls return the cached object, so edits made to
        // the file while the game runs are not picked up. A failed read keeps whatever was loaded
        // before the error, which may be nothing.
        if (spots == null) {
            spots = new Properties();
            if (Files.exists(FILE)) {
                try (Reader reader = Files.newBufferedReader(FILE)) {
                    spots.load(reader);
                } catch (IOException exception) {
                    AllayFolks.LOGGER.warn("Couldn't read {}", FILE, exception);
                }
            }
        }
        return spots;
    }

}
