package com.renronix.allayfolks.build;

import com.renronix.allayfolks.AllayFolks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Schematic files sent by players in pieces and kept in {@code allayfolks/blueprints} inside the
 * world folder.
 */
public final class BlueprintUploads {

    /** Prefix of the key naming a kept file. */
    public static final String KEY = "w:";

    /** Largest file accepted. */
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    /** Largest piece accepted at once. */
    public static final int PIECE = 30_000;

    /** Most pieces a file may come in. */
    public static final int MAX_PIECES = 70;

    /** The file each player is sending; a new {@code part 0} restarts it. */
    private static final Map<UUID, Incoming> INCOMING = new HashMap<>();

    /**
     * These fields come from part 0. Later pieces must match its clientKey and parts count.
     */
    private record Incoming(String clientKey, String fileName, int parts, ByteArrayOutputStream bytes) {
    }

    /** What became of a transfer: the key of the kept file, or an error message. */
    public record Result(String key, String error) {
    }

    private BlueprintUploads() {
    }

    /** The folder the files are kept in. */
    public static Path folder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("allayfolks").resolve("blueprints");
    }

    /** Names of the kept files, sorted ignoring case. */
    public static List<String> files(MinecraftServer server) {
        Path folder = folder(server);
        List<String> names = new ArrayList<>();
        // With no folder yet, the list is empty and nothing is created.
        if (!Files.isDirectory(folder)) {
            return names;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // The listing shows only names that read would accept.
                if (Files.isRegularFile(file) && validName(name)) {
                    names.add(name);
                }
            }
        } catch (IOException e) {
            // A folder we cannot list lists what was read so far.
            AllayFolks.LOGGER.debug("allayfolks builder: can't list sent blueprints: {}", e.getMessage());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Reads a kept file: null when the name is not valid or there is no such file.
     */
    @Nullable
    public static Blueprint read(MinecraftServer server, String fileName) throws IOException {
        // Separators, "..", ":" and leading dots are refused first, so resolve stays a single name
        // inside the folder.
        if (!validName(fileName)) {
            return null;
        }
        Path file = folder(server).resolve(fileName);
        return Files.isRegularFile(file) ? Blueprints.readFile(file) : null;
    }

    /** Whether a name is a plain file name in the folder with a readable schematic type. */
    static boolean validName(String name) {
        if (name.isEmpty() || name.length() > 100 || name.startsWith(".")
                || name.contains("/") || name.contains("\\") || name.contains("..") || name.contains(":")) {
            return false;
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0 or no dot is refused. The type is matched lowercased, so "A.NBT" counts
        // as "nbt".
        return dot > 0 && Blueprints.FILE_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * One piece arriving. Null while more pieces are due; otherwise the key of the kept file, or
     * the reason it was refused.
     */
    @Nullable
    public static Result receive(MinecraftServer server, UUID player, String clientKey, String fileName,
                                 int part, int parts, byte[] bytes) {
        // Any bad header drops the player's transfer. 70 pieces of 30000 bytes make 2,100,000
        // bytes, just over MAX_BYTES (2,097,152), so the total is checked again below.
        if (parts < 1 || parts > MAX_PIECES || part < 0 || part >= parts || bytes.length > PIECE) {
            INCOMING.remove(player);
            return new Result("", "too big (at most 2 MB)");
        }
        Incoming incoming = INCOMING.get(player);
        // Part 0 always restarts. A later piece under a different key or parts count ends the
        // transfer.
        if (part == 0 || incoming == null || !incoming.clientKey().equals(clientKey)
                || incoming.parts() != parts) {
            if (part != 0) {
                INCOMING.remove(player);         // a piece without the start of its file
                return new Result("", "it came in pieces out of order: try again");
            }
            incoming = new Incoming(clientKey, fileName, parts, new ByteArrayOutputStream());
            INCOMING.put(player, incoming);
        }
        incoming.bytes().write(bytes, 0, bytes.length);
        if (incoming.bytes().size() > MAX_BYTES) {
            INCOMING.remove(player);
            return new Result("", "too big (at most 2 MB)");
        }
        // Only the last index finishes the file.
        if (part < parts - 1) {
            return null;
        }
        // The transfer is dropped before keeping, so a file that fails to read also ends it.
        INCOMING.remove(player);
        try {
            return new Result(KEY + keep(server, incoming.fileName(), incoming.bytes().toByteArray()), "");
        } catch (IOException e) {
            return new Result("", e.getMessage() == null ? "can't read it" : e.getMessage());
        }
    }

    /**
     * Keeps {@code bytes} under a cleaned-up {@code fileName} and returns the name used. The bytes
     * must read as a blueprint first. A name already taken gets a number; a file with the same
     * bytes is reused.
     */
    public static String keep(MinecraftServer server, String fileName, byte[] bytes) throws IOException {
        String name = cleanName(fileName);
        Path folder = folder(server);
        Files.createDirectories(folder);
        Path trying = Files.createTempFile(folder, "sending", ".part");
        try {
            Files.write(trying, bytes);
            // Give the file its real extension before reading it.
            Path named = folder.resolve("sending-" + UUID.randomUUID() + name.substring(name.lastIndexOf('.')));
            Files.move(trying, named);
            trying = named;
            // The result is unused: reading only has to succeed. On failure the finally block
            // deletes the file and nothing is kept.
            Blueprints.readFile(trying);
            int dot = name.lastIndexOf('.');
            String stem = name.substring(0, dot);
            String extension = name.substring(dot);
            // Names are tried in turn: "castle.nbt", "castle_2.nbt", up to "castle_999.nbt".
            for (int n = 1; n < 1000; n++) {
                String kept = n == 1 ? name : stem + "_" + n + extension;
                Path target = folder.resolve(kept);
                if (!Files.exists(target)) {
                    Files.move(trying, target);
                    return kept;
                }
                if (Arrays.equals(Files.readAllBytes(target), bytes)) {
                    return kept;  // sent twice: same file, same name
                }
            }
            throw new IOException("too many files of that name");
        } finally {
            // After a successful move nothing is left to delete. On any failure the temporary file
            // goes.
            Files.deleteIfExists(trying);
        }
    }

    /** The file name a sender's path boils down to: its base, cleaned to a stem and its real type. */
    static String cleanName(String fileName) throws IOException {
        // Backslashes count as separators, so a path from any system reduces to its last name.
        String base = fileName.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        // A name with no dot, or one starting with its only dot, has no stem and no type.
        if (dot <= 0) {
            throw new IOException("not a schematic file");
        }
        String extension = base.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!Blueprints.FILE_TYPES.contains(extension)) {
            throw new IOException("can't read ." + extension + " files");
        }
        StringBuilder stem = new StringBuilder();
        for (char c : base.substring(0, dot).toCharArray()) {
            // Only ASCII letters, digits, '-' and '_' are kept, and spaces become '_'. "My
            // Castle!" becomes "My__Castle", which the next line collapses to "My_Castle".
            stem.append(c < 0x80 && Character.isLetterOrDigit(c) || c == '-' || c == '_' ? c
                : c == ' ' ? "_" : "");
        }
        String clean = stem.toString().replaceAll("_+", "_");
        // A stem with every character dropped falls back to "blueprint".
        if (clean.isEmpty()) {
            clean = "blueprint";
        }
        if (clean.length() > 60) {
            clean = clean.substring(0, 60);
        }
        return clean + "." + extension;
    }

    /** Drops whatever transfer the player had under way. */
    public static void forget(UUID player) {
        INCOMING.remove(player);
    }
}
