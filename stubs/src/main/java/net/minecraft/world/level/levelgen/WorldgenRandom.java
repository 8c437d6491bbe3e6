// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** The random source structure and feature generation draws from, seeded per chunk. */
public class WorldgenRandom implements RandomSource {
    private final RandomSource random;

    public WorldgenRandom(RandomSource random) {
        this.random = random;
    }

    /** Seeds for a chunk's large features (structures), as a world seed and chunk coordinates give. */
    public void setLargeFeatureSeed(long seed, int chunkX, int chunkZ) {
        setSeed(seed);
        long a = random.nextLong();
        long b = random.nextLong();
        setSeed((long) chunkX * a ^ (long) chunkZ * b ^ seed);
    }

    /** Seeds for a structure placement grid cell. */
    public void setLargeFeatureWithSalt(long seed, int x, int z, int salt) {
        setSeed((long) x * 341873128712L + (long) z * 132897987541L + seed + salt);
    }

    @Override public RandomSource fork() { return random.fork(); }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
}
