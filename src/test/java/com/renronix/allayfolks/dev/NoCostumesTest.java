/*
 * Checks that the costumes switch is kept in a marker file in the game directory. A marker that
 * exists before registration starts the mod with costumes off. The on and off forms of the command
 * then delete and recreate the file while flipping NoCostumes.off(). The game directory is a JUnit
 * temporary folder, so every run starts empty.
 */
package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /allayfolks costumes off|on, kept across restarts by a marker file in the game folder. */
class NoCostumesTest {
    @Test
    void costumesSwitchIsKeptInTheMarkerFile(@TempDir Path gameDir) throws Exception {
        // FMLPaths is pointed at the temporary folder first, so the mod and the test both resolve
        // the marker inside that folder and nowhere else.
        FMLPaths.setGameDir(gameDir);
        Path marker = gameDir.resolve("allayfolks-no-costumes");
        // A marker left by an earlier run turns costumes off from the start.
        Files.writeString(marker, "");
        NoCostumes.register();
        CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
        // Posting the event hands this dispatcher to whatever register() subscribed, so the
        // commands below exist only after both steps.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        assertTrue(NoCostumes.off());

        commands.execute("allayfolks costumes on", DevCommandSources.source(2, new ArrayList<>()));
        assertFalse(NoCostumes.off());
        assertFalse(Files.exists(marker));

        commands.execute("allayfolks costumes off", DevCommandSources.source(2, new ArrayList<>()));
        assertTrue(NoCostumes.off());
        assertTrue(Files.exists(marker));
    }
}
