// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

/** The four lines on one face of a sign; changed through a {@link Mutable} copy. */
public class SignText {
    public static final int LINES = 4;
    private final Component[] messages;

    public SignText() {
        this(emptyLines());
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    private static Component[] emptyLines() {
        Component[] lines = new Component[LINES];
        Arrays.fill(lines, Component.empty());
        return lines;
    }

    public Mutable asMutable() {
        return new Mutable(messages.clone());
    }

    /** An editable copy of a sign text. */
    public static class Mutable {
        private final Component[] messages;

        Mutable(Component[] messages) {
            this.messages = messages;
        }

        public Mutable setLine(int line, Component message) {
            messages[line] = message;
            return this;
        }

        public SignText asImmutable() {
            return new SignText(messages.clone());
        }
    }
}
