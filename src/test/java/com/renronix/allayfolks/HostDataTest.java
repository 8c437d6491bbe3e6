package com.renronix.allayfolks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.Launcher;
import standin.StandInWorld;

/** The commands that look up the game's data-driven registries run from the start (homes are found over a built floor), and the allays they make tick. */
class HostDataTest {

    @Test
    void homeStatsAndThePlaygroundRunFromTheStart() throws InterruptedException {
        Launcher launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
        StandInWorld world = launcher.world();
        // Far from where the other tests work.
        world.player().snapTo(-20000.5, 64, 0.5, 0f, 0f);
        int before = launcher.problems().size();

        // A stone floor built all round, over which the homes' ground is found.
        ServerLevel level = world.server().overworld();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-20300, 63, -300), new BlockPos(-19700, 63, 300))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }

        List<String> replies = new ArrayList<>(world.command("/allayfolks homestats 256"));
        replies.addAll(world.command("/allayfolks playground"));
        replies.addAll(world.tick(40));
        // The count runs on a thread of its own; its reply comes on a later tick.
        for (int wait = 0; wait < 1500 && replies.stream().noneMatch(reply -> reply.contains("Allay homes in")); wait++) {
            Thread.sleep(20);
            replies.addAll(world.tick(1));
        }

        assertTrue(replies.stream().noneMatch(reply -> reply.startsWith("error") || reply.contains("failed")),
                replies.toString());
        assertTrue(replies.stream().anyMatch(reply -> reply.contains("basic: ")), "no home found over the floor: " + replies);
        List<String> problems = launcher.problems();
        assertEquals(List.of(), problems.subList(before, problems.size()));
    }
}
