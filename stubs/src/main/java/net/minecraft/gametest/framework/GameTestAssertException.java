// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.gametest.framework;

import net.minecraft.network.chat.Component;

/** A failed check in a game test, with the tick it failed on. */
public class GameTestAssertException extends RuntimeException {
    private final Component message;
    private final int tick;

    public GameTestAssertException(Component message, int tick) {
        super(message.getString());
        this.message = message;
        this.tick = tick;
    }

    public Component getDescription() {
        return message;
    }
}
