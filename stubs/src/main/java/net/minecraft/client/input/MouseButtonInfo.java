// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

/**
 * Unlike the game's record, equals is identity.
 */
public class MouseButtonInfo implements InputWithModifiers {
    private final int button;
    private final int modifiers;

    public MouseButtonInfo(int button, int modifiers) {
        this.button = button;
        this.modifiers = modifiers;
    }

    public int button() {
        return button;
    }

    @Override
    public int modifiers() {
        return modifiers;
    }
}
