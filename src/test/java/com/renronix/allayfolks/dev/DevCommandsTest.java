package com.renronix.allayfolks.dev;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dev switches run as /allayfolks commands through the command tree they register. */
class DevCommandsTest {
    @TempDir
    static Path gameDir;

    private static final List<String> SAID = new ArrayList<>();
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();

    @BeforeAll
    static void registerCommands() throws Exception {
        FMLPaths.setGameDir(gameDir);
        // A marker left from an earlier run turns costumes off from the start.
        Files.writeString(gameDir.resolve("allayfolks-no-costumes"), "");
        EndlessGhost.register();
        NoCostumes.register();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
    }

    private static CommandSourceStack source(int permission) {
        CommandSource chat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                SAID.add(message.getString());
            }

            @Override
            public boolean acceptsSuccess() {
                return true;
            }

            @Override
            public boolean acceptsFailure() {
                return true;
            }

            @Override
            public boolean shouldInformAdmins() {
                return false;
            }
        };
        return new CommandSourceStack(chat, Vec3.ZERO, Vec2.ZERO, null, permission, "dev",
                Component.literal("dev"), null, null);
    }

    @Test
    void ghostCommandSwitchesEndlessGhostFormForGamemastersOnly() throws Exception {
        assertThrows(CommandSyntaxException.class, () -> COMMANDS.execute("allayfolks ghost endless", source(1)));
        assertFalse(EndlessGhost.on());

        assertEquals(1, COMMANDS.execute("allayfolks ghost endless", source(2)));
        assertTrue(EndlessGhost.on());
        assertEquals("Ghost Form never runs out", SAID.get(SAID.size() - 1));
        COMMANDS.execute("allayfolks ghost normal", source(2));
        assertFalse(EndlessGhost.on());
    }

    @Test
    void costumesSwitchIsKeptInTheMarkerFile() throws Exception {
        Path marker = gameDir.resolve("allayfolks-no-costumes");
        assertTrue(NoCostumes.off(), "the marker read at start turns costumes off");

        COMMANDS.execute("allayfolks costumes on", source(2));
        assertFalse(NoCostumes.off());
        assertFalse(Files.exists(marker));

        COMMANDS.execute("allayfolks costumes off", source(2));
        assertTrue(NoCostumes.off());
        assertTrue(Files.exists(marker));
    }
}
