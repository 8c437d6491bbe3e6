package com.renronix.allayfolks.client;

import com.mojang.blaze3d.Blaze3D;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.build.Blueprints;
import com.renronix.allayfolks.build.BuilderPayloads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The Builder menu's local schematics, client side: schematic files in the game's
 * schematic folders become entries, and sending one uploads the file to the server.
 */
public final class LocalSchematics {
    /** Prefix of keys for local files; the rest of the key is the path relative to the game folder. */
    public static final String KEY = "c:";
    /** Where to look, relative to the game folder (own folder first). */
    private static final List<String> FOLDERS = List.of("schematics", "config/worldedit/schematics");
    /** Most entries listed. */
    private static final int MOST = 500;

    private LocalSchematics() {
    }

    /** The listing, scanned fresh on each call. */
    public static List<BuilderPayloads.Entry> entries() {
        Path game = Minecraft.getInstance().gameDirectory.toPath();
        List<BuilderPayloads.Entry> entries = new ArrayList<>();
        for (String folder : FOLDERS) {
            Path root = game.resolve(folder);
            // A missing folder is skipped.
            if (!Files.isDirectory(root)) continue;
            // Searches at most 4 levels below each folder.
            try (var walk = Files.walk(root, 4)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    String name = file.getFileName().toString();
                    int dot = name.lastIndexOf('.');
                    // dot <= 0 skips names with no extension and names starting with a dot. The
                    // extension is compared in lower case.
                    if (dot <= 0 || !Blueprints.FILE_TYPES.contains(name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT))) {
                        continue;
                    }
                    // Backslashes become '/' so the key passes the folder-prefix check in send().
                    String path = game.relativize(file).toString().replace('\\', '/');
                    entries.add(new BuilderPayloads.Entry(KEY + path, Blueprints.prettyName(name.substring(0, dot)), "#yours", path));
                    // The 500 limit counts across both folders together.
                    if (entries.size() >= MOST) return entries;
                }
            } catch (IOException | RuntimeException e) {
                AllayFolks.LOGGER.debug("allayfolks builder: can't list {}: {}", root, e.getMessage());
            }
        }
        return entries;
    }

    /** "Open folder": make sure ours exists, then show it. */
    public static void openFolder() {
        Path folder = Minecraft.getInstance().gameDirectory.toPath().resolve(FOLDERS.get(0));
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("allayfolks builder: can't make {}: {}", folder, e.getMessage());
        }
        Blaze3D.openPath(folder);
    }

    /**
     * Upload one local file to the server in pieces. Returns null when sent, else why not.
     */
    @Nullable
    public static String send(String key) {
        if (!key.startsWith(KEY)) return "not a file";
        String path = key.substring(KEY.length());
        // Only paths under a listed folder and without ".." are accepted.
        if (path.contains("..") || FOLDERS.stream().noneMatch(folder -> path.startsWith(folder + "/"))) {
            return "not a file";
        }
        Path file = Minecraft.getInstance().gameDirectory.toPath().resolve(path);
        final byte[] bytes;
        try {
            // The 2097152-byte (2 MB) limit is checked before the file is read.
            if (Files.size(file) > 2097152L) return "too big (at most 2 MB)";
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            return "can't open it";
        }
        // sent in 30000-byte pieces; even an empty file gets one packet
        int parts = Math.max(1, (bytes.length + 30000 - 1) / 30000);
        String name = file.getFileName().toString();
        for (int part = 0; part < parts; part++) {
            byte[] piece = Arrays.copyOfRange(bytes, part * 30000,
                    Math.min(bytes.length, (part + 1) * 30000));
            ClientPacketDistributor.sendToServer(new BuilderPayloads.UploadPayload(key, name, part, parts, piece));
        }
        return null;
    }
}
