/*
 * Keeps a developer on/off flag for costumes in a static field backed by an empty marker file in
 * the game directory, and registers "allayfolks costumes off" and "on" to flip it. register reads
 * the file once and hooks command registration. set changes the field first and then writes or
 * deletes the file, so if the file operation fails it is only logged, and the flag still changes
 * for the current run. In production register returns before both steps, so off() stays false.
 */
package com.renronix.allayfolks.dev;

import com.renronix.allayfolks.AllayFolks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Developer switch for costumes. The flag lives in a marker file in the game
 * directory so it holds across restarts, and the command is only registered
 * outside production.
 */
public final class NoCostumes {

    private static final String MARKER = "allayfolks-no-costumes";

    private static boolean off;

    private NoCostumes() { }

    public static void register() {
        if (FMLEnvironment.isProduction()) return;
        // The file is checked only here; a marker created or deleted by hand later is seen only
        // the next time register runs.
        off = Files.exists(marker());
        NeoForge.EVENT_BUS.addListener(NoCostumes::onRegisterCommands);
    }

    public static boolean off() {
        return off;
    }

    public static void set(boolean noCostumes) {
        off = noCostumes;
        try {
            if (noCostumes) {
                // Only the file's existence carries the flag; its contents are empty.
                Files.writeString(marker(), "");
            } else {
                // deleteIfExists lets "on" run twice without throwing.
                Files.deleteIfExists(marker());
            }
        } catch (IOException e) {
            AllayFolks.LOGGER.warn("Couldn't keep the no costumes setting", e);
        }
    }

    private static Path marker() {
        return FMLPaths.GAMEDIR.get().resolve(MARKER);
    }

    private static void onRegisterCommands(RegisterCommandsEvent event) {
        // Shares the "allayfolks" root with the looks commands, because Brigadier merges literals
        // of the same name.
        event.getDispatcher().register(Commands.literal("allayfolks")
                .then(Commands.literal("costumes")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.literal("off").executes(context -> {
                            set(true);
                            // The false argument keeps the feedback from being broadcast to other
                            // operators.
                            context.getSource().sendSuccess(
                                    () -> Component.literal("No costumes, no Halloween"), false);
                            return 1;
                        }))
                        .then(Commands.literal("on").executes(context -> {
                            set(false);
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Costumes back, Halloween by the date"), false);
                            return 1;
                        }))));
    }
}
