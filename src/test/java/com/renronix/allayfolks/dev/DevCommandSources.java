/*
 * Builds a CommandSourceStack for command tests. It has no entity, sits at the origin, takes the
 * given permission level, and appends the string of each system message to the caller's list.
 */
package com.renronix.allayfolks.dev;

import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** A command source with no player, whose chat lines are kept in a list. */
final class DevCommandSources {
    private DevCommandSources() {
    }

    static CommandSourceStack source(int permission, List<String> said) {
        CommandSource chat = new CommandSource() {
            @Override
            public void sendSystemMessage(Component message) {
                said.add(message.getString());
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
                // Returning false sends no admin broadcast, so a command's feedback reaches only
                // the list.
                return false;
            }
        };
        // The level, server and entity are null. Callers that need them add them, as
        // LookUnlocksCommandTest does with withLevel and withEntity.
        return new CommandSourceStack(chat, Vec3.ZERO, Vec2.ZERO, null, permission, "dev",
                Component.literal("dev"), null, null);
    }
}
