// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Odd helpers: the clock, an IO thread pool, list shuffling. */
public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    public static long getMillis() { return getNanos() / 1000000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static ExecutorService ioPool() { return IO_POOL; }
    /** A consumer that passes each message on with a prefix. */
    public static Consumer<String> prefix(String prefix, Consumer<String> out) { return s -> out.accept(prefix + s); }
    /** Fisher-Yates shuffle in place. */
    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) {
            int j = random.nextInt(i);
            list.set(i - 1, list.set(j, list.get(i - 1)));
        }
    }
}
