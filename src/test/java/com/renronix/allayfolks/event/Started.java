package com.renronix.allayfolks.event;

import java.io.OutputStream;
import java.io.PrintStream;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import standin.Launcher;

/**
 * The stand-in server with its player, started once for these tests. While AllayFolks itself is
 * not in the build, the registers and payloads these tests reach are bound here as it binds them.
 */
final class Started {
    private static Launcher launcher;

    private Started() {
    }

    static synchronized Launcher launcher() {
        if (launcher == null) {
            launcher = Launcher.start(new PrintStream(OutputStream.nullOutputStream()));
            if (!launcher.constructed().contains("com.renronix.allayfolks.AllayFolks")) {
                IEventBus bus = BusBuilder.builder().build();
                AllayMilestones.ATTACHMENT_TYPES.register(bus);
                SkillToggle.ATTACHMENT_TYPES.register(bus);
                bus.addListener(SkillToggle::registerPayloads);
                bus.addListener(ActionBar::registerPayloads);
                bus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, NeoForgeRegistries.ATTACHMENT_TYPES));
                bus.post(new RegisterPayloadHandlersEvent());
            }
        }
        return launcher;
    }
}
