/*
 * Holds a single static flag that other code reads through `on()` to decide whether Ghost Form
 * keeps going without running out. The flag is set by `set` or by the `/allayfolks ghost endless`
 * and `/allayfolks ghost normal` commands. Outside production a listener registers those commands.
 */
package com.renronix.allayfolks.dev;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev-only command: {@code /allayfolks ghost endless} keeps Ghost Form from
 * running out, {@code /allayfolks ghost normal} lets it run out as usual.
 * Not registered in production.
 */
public final class EndlessGhost {

    private EndlessGhost() {
    }

    /**
     * False until `set` or a command changes it.
     */
    private static boolean on;

    public static void register() {
        // In production no command is added, though `set` and `on` still work.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(EndlessGhost::onRegisterCommands);
    }

    public static void set(boolean endless) {
        on = endless;
    }

    public static boolean on() {
        return on;
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // The permission check sits on the "ghost" node, so both subcommands need gamemaster
        // level; each returns 1 to report success.
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("ghost")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("endless")
                                .executes(context -> {
                                    on = true;
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("Ghost Form never runs out"), false);
                                    return 1;
                                }))
                        .then(Commands.literal("normal")
                                .executes(context -> {
                                    on = false;
                                    context.getSource().sendSuccess(
                                            () -> Component.literal("Ghost Form runs out as usual"), false);
                                    return 1;
                                }))));
    }
}
