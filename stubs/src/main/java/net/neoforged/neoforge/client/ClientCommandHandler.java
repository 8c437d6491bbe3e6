// Stand-in for NeoForge: only what the stand-in host needs.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;

/**
 * The client's own command tree (RegisterClientCommandsEvent fills it). A command the player
 * sends runs here when its first word names one of the tree's commands; any other goes to the
 * server.
 */
public final class ClientCommandHandler {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    private ClientCommandHandler() {
    }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return DISPATCHER;
    }

    /**
     * Runs the command (without its slash) on the client when the tree has it; says whether it
     * did. Its feedback and its errors show in the player's chat.
     */
    public static boolean runCommand(String command) {
        LocalPlayer player = Minecraft.getInstance().player;
        String first = command.split(" ", 2)[0];
        if (player == null || DISPATCHER.getRoot().getChild(first) == null) {
            return false;
        }
        try {
            DISPATCHER.execute(command, getSource());
        } catch (CommandSyntaxException e) {
            player.sendSystemMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
        } catch (RuntimeException e) {
            player.sendSystemMessage(Component.literal("The command failed: " + e).withStyle(ChatFormatting.RED));
        }
        return true;
    }

    /** The client's player as a command source: feedback goes to their chat; there is no server level. */
    public static CommandSourceStack getSource() {
        LocalPlayer player = Minecraft.getInstance().player;
        return new CommandSourceStack(CommandSource.printing(player::sendSystemMessage), player.position(),
                new Vec2(player.getXRot(), player.getYRot()), null, 0, player.getGameProfile().name(),
                player.getDisplayName(), null, player);
    }
}
