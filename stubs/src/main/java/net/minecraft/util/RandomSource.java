// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers; create() gives one backed by java.util.Random. */
public interface RandomSource {
    static RandomSource create() { return new Simple(new Random()); }
    static RandomSource create(long seed) { return new Simple(new Random(seed)); }

    RandomSource fork();
    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();

    default double triangle(double mode, double spread) { return mode + spread * (nextDouble() - nextDouble()); }

    /** The plain implementation. */
    final class Simple implements RandomSource {
        /**
         * java.util.Random tolerates calls from several threads at once, unlike Minecraft's
         * default random source, which throws when it detects concurrent use.
         */
        private final Random random;
        public Simple(Random random) { this.random = random; }
        public RandomSource fork() { return new Simple(new Random(random.nextLong())); }
        public void setSeed(long seed) { random.setSeed(seed); }
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
    }
}
