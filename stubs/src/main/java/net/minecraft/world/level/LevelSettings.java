// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level;

/** What a new world is made with: its name, game mode, difficulty, cheats and data packs. */
public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
        boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    /** The difficulty, whether the world is hardcore, and whether the difficulty is locked. */
    public record DifficultySettings(net.minecraft.world.Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
