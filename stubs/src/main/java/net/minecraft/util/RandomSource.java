// Stand-in (plain host) for the game's random source.
package net.minecraft.util;

import java.util.Random;

public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    /**
     * Seeds from System.nanoTime alone; the game also mixes in a per-call seed uniquifier.
     */
    public static RandomSource create() {
        return new RandomSource(System.nanoTime());
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) { return random.nextInt(bound); }
    public int nextInt() { return random.nextInt(); }
    public int nextIntBetweenInclusive(int min, int max) { return min + random.nextInt(max - min + 1); }
    public float nextFloat() { return random.nextFloat(); }
    public double nextDouble() { return random.nextDouble(); }
    public boolean nextBoolean() { return random.nextBoolean(); }
    public double nextGaussian() { return random.nextGaussian(); }
    public double triangle(double mode, double deviation) { return mode + deviation * (nextDouble() - nextDouble()); }
}
