// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.clock;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

/** Sets a server's clocks; the overworld clock is every level's day time. */
public class ServerClockManager {
    private final ServerLevel level;

    public ServerClockManager(ServerLevel level) { this.level = level; }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        if (!clock.is(WorldClocks.OVERWORLD)) return;
        if (level.getServer() == null) {
            level.setDayTime(ticks);
            return;
        }
        for (ServerLevel each : level.getServer().getAllLevels()) each.setDayTime(ticks);
    }
}
