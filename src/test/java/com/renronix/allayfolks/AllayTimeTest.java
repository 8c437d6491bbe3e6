/*
 * Checks that AllayTime reads and writes the overworld's day time whichever level it is given. A
 * write through the nether shows up in both levels, and a direct change to the overworld shows up
 * when read through the nether.
 */
package com.renronix.allayfolks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

class AllayTimeTest {
    @Test
    void everyLevelTellsAndSetsTheOverworldsDayTime() {
        MinecraftServer server = new MinecraftServer(RegistryAccess.EMPTY, Path.of("target/gamedir"));
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD, RegistryAccess.EMPTY, 0L);
        ServerLevel nether = new ServerLevel(server, Level.NETHER, RegistryAccess.EMPTY, 0L);
        // Both levels are added to the server before any call, so the nether can reach the
        // overworld through it.
        server.addLevel(overworld);
        server.addLevel(nether);

        AllayTime.setDayTime(nether, 30000L);
        // total ticks, not the time within one day
        assertEquals(30000L, AllayTime.dayTime(overworld));
        assertEquals(30000L, AllayTime.dayTime(nether));
        overworld.setDayTime(18000L);
        // The nether reads 18000 right after the overworld is set, so it keeps no separate time of
        // its own.
        assertEquals(18000L, AllayTime.dayTime(nether));
    }
}
