// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes (a player, the console, a printer). */
public interface CommandSource {
    /** A source that takes no feedback. */
    CommandSource NULL = new CommandSource() {
        public void sendSystemMessage(Component message) {
        }
        public boolean acceptsSuccess() { return false; }
        public boolean acceptsFailure() { return false; }
        public boolean shouldInformAdmins() { return false; }
    };

    /** A source that takes all feedback, success and failure, and hands each message on. */
    static CommandSource printing(java.util.function.Consumer<Component> out) {
        return new CommandSource() {
            public void sendSystemMessage(Component message) {
                out.accept(message);
            }
            public boolean acceptsSuccess() { return true; }
            public boolean acceptsFailure() { return true; }
            public boolean shouldInformAdmins() { return false; }
        };
    }

    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
