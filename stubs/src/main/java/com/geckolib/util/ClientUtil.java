// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.util;

public final class ClientUtil {
    private static final long START = System.nanoTime();

    private ClientUtil() {
    }

    /** Game ticks (20 a second) since the game started. */
    public static double getCurrentTick() {
        return (System.nanoTime() - START) / 50_000_000.0;
    }
}
