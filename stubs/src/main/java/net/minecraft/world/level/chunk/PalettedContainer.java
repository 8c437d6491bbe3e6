// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** The values of a 16x16x16 section, kept here as each value with how many places hold it. */
public class PalettedContainer<T> {
    private final Map<T, Integer> counts;

    PalettedContainer(Map<T, Integer> counts) {
        this.counts = new LinkedHashMap<>(counts);
    }

    /** Whether any value held passes the test. */
    public boolean maybeHas(Predicate<T> test) {
        for (T value : counts.keySet()) if (test.test(value)) return true;
        return false;
    }

    /** Hands each value held to the consumer with its count. */
    public void count(CountConsumer<T> consumer) {
        counts.forEach(consumer::accept);
    }

    @FunctionalInterface
    public interface CountConsumer<T> {
        void accept(T value, int count);
    }
}
