/*
 * Checks that a tame allay and the door set as her home survive a server restart. The allay and
 * door are set up through JobWorld, the allay's and player's UUIDs are kept, the server restarts
 * through Launcher, and then the door and the allay are looked up afresh in the new overworld.
 */
package com.renronix.allayfolks.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renronix.allayfolks.block.AllayDoorBlockEntity;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.registry.ModBlocks;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The world outlives a stop: a player's tame allay and the door that is her home are there at the next start. */
class SavedWorldTest {

    @Test
    void aTameAllayAndHerDoorComeBackAfterASecondStart() {
        JobWorld world = new JobWorld();
        BlockPos door = world.at(-4, 0, 0);
        AbstractModAllay allay = world.tame(world.at(0, 0, 0));
        world.home(allay, door);
        // The UUIDs are taken before the restart, because the entity and player objects here
        // belong to the world that stops; the lookups afterwards go by these ids alone.
        UUID id = allay.getUUID();
        UUID owner = world.player.getUUID();

        Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        launcher.restart();
        ServerLevel level = launcher.world().server().overworld();

        assertTrue(level.getBlockState(door).is(ModBlocks.ALLAY_DOOR.get()), "her door is gone");
        assertInstanceOf(AllayDoorBlockEntity.class, level.getBlockEntity(door), "her door lost what it keeps");
        // assertInstanceOf also fails on null, so a missing entity is reported here, and its
        // result can be used as the allay in the checks below.
        AbstractModAllay back = assertInstanceOf(AbstractModAllay.class, level.getEntity(id), "she is gone");
        assertTrue(back.isTame(), "she came back wild");
        assertEquals(owner, back.getOwnerId());
        assertEquals(door, back.getHomePos());
        back.discard();
    }
}
