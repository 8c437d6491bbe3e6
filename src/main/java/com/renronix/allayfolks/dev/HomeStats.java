/*
 * Adds a dev-only /allayfolks homestats command that counts allay homes within a radius of the
 * player, grouped by variant. The search runs on a separate daemon thread, so the command returns
 * at once. The finished text is logged and then handed back to the server thread to message the
 * player. For each variant, the report gives the count, the spacing an even spread would give, and
 * the closest pair found.
 */
package com.renronix.allayfolks.dev;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.worldgen.AllayHomeSpacing;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /allayfolks homestats [radius]} counts, on a background thread, the allay homes around the
 * player per variant, with each variant's spacing.
 */
public final class HomeStats {
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // In production nothing is registered, so the command is absent.
        if (FMLEnvironment.isProduction()) {
            return;
        }
        event.getDispatcher()
                .register(
                        Commands.literal("allayfolks")
                                .then(Commands.literal("homestats")
                                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                        .executes(ctx -> run(ctx.getSource().getPlayerOrException(), 2000))
                                        .then(Commands.argument("radius", IntegerArgumentType.integer(256, 8000))
                                                .executes(ctx -> run(
                                                        ctx.getSource().getPlayerOrException(),
                                                        IntegerArgumentType.getInteger(ctx, "radius"))))));
    }

    /**
     * Returns 1 as soon as the worker starts; the report reaches the player later, as a separate
     * message.
     */
    private static int run(ServerPlayer player, int radius) {
        ServerLevel level = player.level();
        BlockPos center = player.blockPosition();
        player.sendSystemMessage(Component.literal("Counting allay homes within " + radius + " blocks..."));

        Thread worker = new Thread(
                () -> {
                    String report;
                    try {
                        // homesByVariant is called off the server thread, with the level and
                        // centre captured when the command ran.
                        report = report(AllayHomeSpacing.homesByVariant(level, center, radius), radius);
                    } catch (RuntimeException e) {
                        report = "homestats failed: " + e;
                    }
                    // Same text for the log and the player.
                    String text = report;
                    AllayFolks.LOGGER.info("homestats at {} r{}:\n{}", center, radius, text);
                    // The message is scheduled back onto the server thread instead of being sent
                    // from the worker.
                    level.getServer().execute(() -> player.sendSystemMessage(Component.literal(text)));
                },
                "allayfolks-homestats");
        // As a daemon, the worker does not keep the JVM running if the server shuts down
        // mid-count.
        worker.setDaemon(true);
        worker.start();
        return 1;
    }

    private static String report(Map<String, List<BlockPos>> homes, int radius) {
        // The scanned square's side is twice the radius: radius 2000 reports a 4000x4000 area.
        double side = 2.0 * radius;
        StringBuilder out =
                new StringBuilder("Allay homes in " + (int) side + "x" + (int) side + " blocks here:");
        homes.forEach((set, found) -> {
            // Variants with no homes are left out of the report.
            if (found.isEmpty()) {
                return;
            }
            // Strips the namespace and the home suffix, so a key "allayfolks:x_allay_home" is
            // shown as "x".
            String variant = set.replace("allayfolks:", "").replace("_allay_home", "");
            // Closest same-variant pair, and the spacing an even spread would give.
            int closest = Integer.MAX_VALUE;
            // Compares every pair, using horizontal distance only, truncated to whole blocks. With
            // a single home no pair exists, closest stays at MAX_VALUE and the closest-pair part
            // is left out.
            for (int i = 0; i < found.size(); i++) {
                for (int j = i + 1; j < found.size(); j++) {
                    double dx = found.get(i).getX() - found.get(j).getX();
                    double dz = found.get(i).getZ() - found.get(j).getZ();
                    closest = Math.min(closest, (int) Math.sqrt(dx * dx + dz * dz));
                }
            }
            // Even spread is side divided by the square root of the count. For example, 4000 / √16
            // gives one home per ~1000 blocks square.
            out.append("\n ")
                    .append(variant)
                    .append(": ")
                    .append(found.size())
                    .append(" (one per ~")
                    .append((int) (side / Math.sqrt(found.size())))
                    .append(" blocks square")
                    .append(closest == Integer.MAX_VALUE ? "" : ", closest two " + closest + " blocks apart")
                    .append(')');
        });
        return out.toString();
    }
}
