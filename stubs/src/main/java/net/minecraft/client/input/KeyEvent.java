// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.client.input;

/**
 * Unlike the game's record, equals compares identity only.
 */
public class KeyEvent implements InputWithModifiers {
    private final int key;
    private final int keycode;
    private final int modifiers;

    public KeyEvent(int key, int keycode, int modifiers) {
        this.key = key;
        this.keycode = keycode;
        this.modifiers = modifiers;
    }

    public int key() {
        return key;
    }

    public int keycode() {
        return keycode;
    }

    @Override
    public int modifiers() {
        return modifiers;
    }
}
