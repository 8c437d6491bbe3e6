// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.storage;

/** A place inside a world's folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource GENERATED_DIR = new LevelResource("generated");
    public static final LevelResource DATA_DIR = new LevelResource("data");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
