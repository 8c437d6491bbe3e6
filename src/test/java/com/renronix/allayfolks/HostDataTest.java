package com.renronix.allayfolks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The commands that look up the game's data-driven registries run from the start, and the allays they make tick. */
class HostDataTest {

    @Test
    void homeStatsAndThePlaygroundRunFromTheStart() {
        Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        StandInWorld world = launcher.world();
        // Far from where the other tests work.
        world.player().snapTo(-20000.5, 64, 0.5, 0f, 0f);
        int before = launcher.problems().size();

        List<String> replies = new ArrayList<>(world.command("/allayfolks homestats"));
        replies.addAll(world.command("/allayfolks playground"));
        world.tick(40);

        assertTrue(replies.stream().noneMatch(reply -> reply.startsWith("error") || reply.contains("failed")),
                replies.toString());
        List<String> problems = launcher.problems();
        assertEquals(List.of(), problems.subList(before, problems.size()));
    }
}
