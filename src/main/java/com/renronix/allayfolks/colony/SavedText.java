package com.renronix.allayfolks.colony;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

/**
 * Player written text kept as a JSON string and turned back into a component when needed.
 */
public final class SavedText {
    private SavedText() {
    }

    /** {@code null} when the stored text will not read back. */
    @Nullable
    public static Component read(String json) {
        // Null and empty strings give null without parsing.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return ComponentJson.fromJson(json, RegistryAccess.EMPTY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Never null, so it can be drawn or measured without a check. */
    public static Component readOr(String json) {
        Component text = read(json);
        // A visible "?" stands in for text that won't read back.
        return text != null ? text : Component.literal("?");
    }
}
