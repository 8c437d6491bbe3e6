// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

/**
 * Unlike the game's record, equals here compares identity only.
 */
public class MouseButtonEvent implements InputWithModifiers {
    private final double x;
    private final double y;
    private final MouseButtonInfo buttonInfo;

    public MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
        this.x = x;
        this.y = y;
        this.buttonInfo = buttonInfo;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
