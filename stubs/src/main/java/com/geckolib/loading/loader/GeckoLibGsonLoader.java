// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.loading.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import net.minecraft.resources.Identifier;

/** Reads GeckoLib's JSON resource files. */
public class GeckoLibGsonLoader {
    /** An animation file's JSON as read from the resource at the path: its top-level object. */
    public JsonObject deserializeGeckoLibAnimationFile(JsonElement json, Identifier path) {
        if (!json.isJsonObject()) {
            throw new JsonParseException("animation file " + path + " is not a JSON object");
        }
        return json.getAsJsonObject();
    }
}
