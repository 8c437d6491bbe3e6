package com.renronix.allayfolks.colony;

import javax.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/**
 * Text kept in saved tags as a JSON string (allay names, jobs, statuses) and turned back into a
 * component with the world's registries.
 */
public final class ComponentJson {
    private static final Gson GSON = new Gson();

    private ComponentJson() {
    }

    /** The component as one line of JSON. */
    public static String toJson(Component text, HolderLookup.Provider registries) {
        JsonElement json = ComponentSerialization.CODEC
                .encodeStart(registries.createSerializationContext(JsonOps.INSTANCE), text)
                .getOrThrow(IllegalArgumentException::new);
        return GSON.toJson(json);
    }

    /** {@code null} for a missing or empty string, or one that will not read back. */
    @Nullable
    public static Component fromJson(String json, HolderLookup.Provider registries) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return ComponentSerialization.CODEC
                    .parse(registries.createSerializationContext(JsonOps.INSTANCE), element)
                    .result().orElse(null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
