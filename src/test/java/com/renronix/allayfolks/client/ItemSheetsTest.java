package com.renronix.allayfolks.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.Launcher;
import standin.StandInWorld;

/** /afsheet, the client's item sheet command, typed as the player types a line at the start. */
class ItemSheetsTest {
    @Test
    void aRunAfterAHeldOneStartsAfresh() {
        StandInWorld host = Launcher.start(new PrintStream(OutputStream.nullOutputStream())).world();
        if (Minecraft.getInstance().getConnection() == null || Minecraft.getInstance().getConnection().serverPlayer() == null) {
            host.join("Sheeter");
        }
        // One page, held: its allays stay standing after its screenshot.
        host.command("/afsheet allayfolks:allay_jar hold");
        assertTrue(host.tick(70).stream().anyMatch(line -> line.contains("Item sheets done")), "the held run didn't end");
        // A run that matches nothing has no page to take and ends at once.
        host.command("/afsheet nothing_is_called_this");
        List<String> shown = host.tick(2);
        assertTrue(shown.stream().anyMatch(line -> line.contains("Item sheets done")), shown.toString());
    }
}
