// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

/** A modifier key a mapping may need held along with its own key (left and right scancodes). */
public enum KeyModifier {
    CONTROL(224, 228),
    SHIFT(225, 229),
    ALT(226, 230),
    NONE(-1, -1);

    private final int left, right;

    KeyModifier(int left, int right) {
        this.left = left;
        this.right = right;
    }

    public boolean isActive(IKeyConflictContext context) {
        return this == NONE || InputConstants.isKeyDown(left) || InputConstants.isKeyDown(right);
    }
}
