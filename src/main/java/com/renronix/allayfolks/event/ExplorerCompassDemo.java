/*
 * Registers a gamemaster-only /allayfolks compass command, skipped in production, with overworld,
 * nether and end subcommands; the bare form uses the overworld. Each form builds an explorer
 * compass aimed at the player's current block position in the chosen dimension, stamps its
 * crumbling time with the current game time, and puts it in the main hand. Whatever the hand held
 * goes to the inventory or is dropped.
 */
package com.renronix.allayfolks.event;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.renronix.allayfolks.item.ExplorerCompassItem;
import com.renronix.allayfolks.registry.ModDataComponents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Dev-only command that puts an explorer compass into your main hand, pointed at your position in a realm.
 * Not registered in production builds.
 */
@EventBusSubscriber(modid = "allayfolks")
public final class ExplorerCompassDemo {

    private ExplorerCompassDemo() {}

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        if (FMLEnvironment.isProduction()) return; // dev tool only

        LiteralArgumentBuilder<CommandSourceStack> compass = Commands.literal("compass")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> give(ctx.getSource().getPlayerOrException(), Level.OVERWORLD));
        // Each row pairs a subcommand name with its dimension key, so the rows are plain Object
        // arrays and need casts.
        for (Object[] realm : new Object[][]{{"overworld", Level.OVERWORLD}, {"nether", Level.NETHER}, {"end", Level.END}}) {
            // A fresh variable each pass gives every lambda its own dimension.
            @SuppressWarnings("unchecked") var dim = (ResourceKey<Level>) realm[1];
            compass.then(Commands.literal((String) realm[0])
                    .executes(ctx -> give(ctx.getSource().getPlayerOrException(), dim)));
        }
        event.getDispatcher().register(Commands.literal("allayfolks").then(compass));
    }

    private static int give(ServerPlayer player, ResourceKey<Level> realm) {
        // Coordinates are used as they are, so /allayfolks compass nether at 100 64 100 in the
        // overworld aims at 100 64 100 in the Nether.
        ItemStack stack = ExplorerCompassItem.pointingAt(new ExplorerCompassItem.Target(
                GlobalPos.of(realm, player.blockPosition()), 0, Identifier.withDefaultNamespace("plains")));
        stack.set(ModDataComponents.EXPLORER_COMPASS_CRUMBLING.get(), player.level().getGameTime()); // dev: show the crumbling
        // Read before the swap, or the old stack would be lost.
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        if (!held.isEmpty() && !player.getInventory().add(held)) {
            player.drop(held, false, Prediction.SERVER_ONLY); // don't lose what it held
        }
        // One signals a single success to the command dispatcher.
        return 1;
    }
}
