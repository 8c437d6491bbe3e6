// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.common.util;

/** Yes, no, or leave it to the default. */
public enum TriState {
    TRUE,
    FALSE,
    DEFAULT;

    public boolean isTrue() {
        return this == TRUE;
    }

    public boolean isFalse() {
        return this == FALSE;
    }

    public boolean isDefault() {
        return this == DEFAULT;
    }
}
