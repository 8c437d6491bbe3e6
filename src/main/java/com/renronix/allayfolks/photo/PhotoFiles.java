package com.renronix.allayfolks.photo;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Where the pictures go on disk: one folder in the game directory, and file names
 * stamped with the date and time down to the second.
 */
public final class PhotoFiles {
    /**
     * Static helpers only; never instantiated.
     */
    private PhotoFiles() {}

    public static final String FOLDER = "allayfolks_photos";
    /**
     * Second resolution means two pictures taken in the same second share a base name, which
     * newFile resolves. Dots replace colons so the name is valid on Windows.
     */
    private static final DateTimeFormatter NAME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss");

    /** The photo folder: {@code <game dir>/allayfolks_photos/}. */
    public static Path folder(Path gameDirectory) {
        return gameDirectory.resolve(FOLDER);
    }

    /**
     * Creates a new empty file named after the time stamp, with a number appended when
     * a file of that name already exists.
     */
    public static Path newFile(Path folder, LocalDateTime when) throws IOException {
        // Does nothing when the folder already exists.
        Files.createDirectories(folder);
        String base = NAME.format(when);
        // Tries base.png, then base_1.png, base_2.png and so on.
        for (int n = 0; ; n++) {
            Path candidate = folder.resolve(n == 0 ? base + ".png" : base + "_" + n + ".png");
            try {
                // createFile fails if the name is taken, so two saves cannot claim the same file.
                return Files.createFile(candidate);
            } catch (FileAlreadyExistsException again) {
                // Taken: try the next number along.
            }
        }
    }
}
