package com.renronix.allayfolks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;

/**
 * Accessors for the overworld day time, read and written through the
 * overworld clock ({@code WorldClocks.OVERWORLD}).
 */
public final class AllayTime {
    /**
     * Static accessors only.
     */
    private AllayTime() {}

    /** Overworld day-time (ticks). */
    public static long dayTime(Level level) {
        // Reads the overworld clock, so non-overworld levels get the overworld's time.
        return level.getOverworldClockTime();
    }

    /** Set the overworld day-time (ticks). */
    public static void setDayTime(ServerLevel level, long dayTime) {
        // This sets total ticks rather than time within a day. getOrThrow throws if the overworld
        // clock is not registered.
        level.clockManager().setTotalTicks(
                level.registryAccess().getOrThrow(WorldClocks.OVERWORLD), dayTime);
    }
}
