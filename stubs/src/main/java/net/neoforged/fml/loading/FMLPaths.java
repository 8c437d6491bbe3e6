// Stand-in for NeoForge (FML): only what Allay Folks calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders, under the game directory (the working directory unless set). */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of(System.getProperty("standin.gamedir", ".")).toAbsolutePath().normalize();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }
}
