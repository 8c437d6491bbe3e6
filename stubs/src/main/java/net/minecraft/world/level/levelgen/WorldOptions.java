// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

/** A new world's seed and generation switches. */
public class WorldOptions {
    private final long seed;

    public WorldOptions(long seed) {
        this.seed = seed;
    }

    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(new java.util.Random().nextLong());
    }

    public long seed() {
        return seed;
    }
}
