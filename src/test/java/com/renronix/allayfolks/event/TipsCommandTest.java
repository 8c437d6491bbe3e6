/*
 * Runs the tips subcommands as the shared player on a dispatcher that only AllayTips'
 * onRegisterCommands fills. The tests check the flag, the counts and the seen pages that
 * AllayMilestones keeps. setUp resets the player's tips before each test, so state from an earlier
 * test does not carry over.
 */
package com.renronix.allayfolks.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /allayfolks tips off|on|reset, run through AllayTips' own command tree. */
class TipsCommandTest {
    /**
     * JUnit creates a new test instance per method by default. Each test therefore registers the
     * commands on a new, empty dispatcher.
     */
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private ServerPlayer player;

    @BeforeEach
    void setUp() {
        player = Started.launcher().world().player();
        new AllayTips().onRegisterCommands(new RegisterCommandsEvent(dispatcher));
        // Tips are reset before each test because the player is shared across tests.
        AllayMilestones.resetTips(player);
    }

    private int run(String command) throws CommandSyntaxException {
        return dispatcher.execute(command, Started.launcher().world().sourceOf(player));
    }

    @Test
    void offAndOnSetTheFlag() throws CommandSyntaxException {
        // The off command is expected to return 1 as its result.
        assertEquals(1, run("allayfolks tips off"));
        assertTrue(AllayMilestones.tipsOff(player));
        // With tips off every first-look page counts as seen.
        assertEquals(0xFF, AllayMilestones.screenTipsSeen(player));
        run("allayfolks tips on");
        assertFalse(AllayMilestones.tipsOff(player));
    }

    @Test
    void resetClearsCountsSeenPagesAndTheFlag() throws CommandSyntaxException {
        // A count, seen pages and the off flag are all set first, so the reset has three things to
        // clear.
        AllayMilestones.countTip(player, "home");
        AllayMilestones.markScreenTipsSeen(player, 2);
        run("allayfolks tips off");
        run("allayfolks tips reset");
        assertEquals(0, AllayMilestones.tipCount(player, "home"));
        assertEquals(0, AllayMilestones.screenTipsSeen(player));
        assertFalse(AllayMilestones.tipsOff(player));
    }

    @Test
    void anUnknownWordIsRefused() {
        // "maybe" is none of the words the command accepts, so executing it must throw a
        // CommandSyntaxException.
        assertThrows(CommandSyntaxException.class, () -> run("allayfolks tips maybe"));
    }
}
