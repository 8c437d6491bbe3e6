/*
 * Registers EndlessGhost's command listener on the NeoForge event bus and posts a
 * RegisterCommandsEvent carrying a fresh dispatcher. It then drives the ghost command at
 * permission levels 1 and 2, checking the EndlessGhost.on flag and the feedback lines after each
 * run.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;

/** /allayfolks ghost endless|normal switches Ghost Form's run-out, for gamemasters only. */
class EndlessGhostTest {
    @Test
    void ghostCommandSwitchesEndlessGhostFormForGamemastersOnly() throws Exception {
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // The register call has to come before the post, or the event would find no listener and
        // the command would not exist in the dispatcher.
        EndlessGhost.register();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        List<String> said = new ArrayList<>();

        // Level 1 is refused with a syntax exception, and the flag stays off.
        assertThrows(CommandSyntaxException.class,
                () -> commands.execute("allayfolks ghost endless", DevCommandSources.source(1, said)));
        assertFalse(EndlessGhost.on());

        // At level 2 the command runs, returns 1 and writes one feedback line, so the list holds
        // exactly that line.
        assertEquals(1, commands.execute("allayfolks ghost endless", DevCommandSources.source(2, said)));
        assertTrue(EndlessGhost.on());
        assertEquals(List.of("Ghost Form never runs out"), said);
        commands.execute("allayfolks ghost normal", DevCommandSources.source(2, said));
        assertFalse(EndlessGhost.on());
    }
}
