/*
 * Edits every animation JSON that GeckoLib deserializes, but only for files in the allayfolks
 * namespace. The return hook walks animations, then bones, then channels, and skips any level that
 * is not a JSON object; each channel object goes to holdSteps. holdSteps sorts a channel's
 * keyframes by time, removes a step lerp_mode and, where a previous keyframe exists, writes that
 * keyframe's value as pre. The JSON is changed in place and the same object is returned.
 */
package com.renronix.allayfolks.mixin.client;

import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// In this mod's animation files, keyframes with lerp_mode "step" are rewritten
// to hold the previous value: the lerp_mode is removed and the previous
// keyframe's value is written as "pre".
@Mixin(value = GeckoLibGsonLoader.class, remap = false)
public abstract class GeckoFileLoaderMixin {
    @ModifyReturnValue(method = "deserializeGeckoLibAnimationFile", at = @At("RETURN"))
    private JsonObject allayfolks$holdSteps(JsonObject json, @Local(argsOnly = true) Identifier path) {
        if (json == null || !"allayfolks".equals(path.getNamespace())
                || !(json.get("animations") instanceof JsonObject animations)) {
            return json;
        }
        for (Map.Entry<String, JsonElement> animation : animations.entrySet()) {
            if (!(animation.getValue() instanceof JsonObject anim)
                    || !(anim.get("bones") instanceof JsonObject bones)) {
                continue;
            }
            for (Map.Entry<String, JsonElement> bone : bones.entrySet()) {
                if (!(bone.getValue() instanceof JsonObject channels)) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> channel : channels.entrySet()) {
                    if (channel.getValue() instanceof JsonObject keys) {
                        holdSteps(keys);
                    }
                }
            }
        }
        return json;
    }

    private static void holdSteps(JsonObject channel) {
        // Keyframe timestamps can arrive in any order, sort by time before
        // walking, this looks at what value came before.
        List<Map.Entry<String, JsonElement>> frames = new ArrayList<>();
        for (Map.Entry<String, JsonElement> frame : channel.entrySet()) {
            try {
                // A single non-numeric key abandons the whole channel, and because this happens
                // before any edit, such a channel is left fully untouched.
                Double.parseDouble(frame.getKey());
                frames.add(frame);
            } catch (NumberFormatException notFrame) {
                // Not a keyframe table, leave it alone
                return;
            }
        }
        // Keys are compared as numbers, so "10.0" sorts after "2.0" even though it comes first as
        // a string.
        frames.sort((a, b) -> Double.compare(Double.parseDouble(a.getKey()), Double.parseDouble(b.getKey())));
        JsonElement held = null;
        for (Map.Entry<String, JsonElement> frame : frames) {
            JsonElement value = frame.getValue();
            if (value instanceof JsonObject keyframe) {
                if (keyframe.has("lerp_mode") && "step".equals(keyframe.get("lerp_mode").getAsString())) {
                    keyframe.remove("lerp_mode");
                    // A pre that is already present is kept, and the first frame has no held
                    // value, so that frame only loses its lerp_mode.
                    if (held != null && !keyframe.has("pre")) {
                        keyframe.add("pre", held);
                    }
                }
                // The value to hold is post when present and vector otherwise, and a frame that is
                // a bare value holds itself; for example, frames 0.0 {vector [0,0,0]} and 1.0
                // {vector [0,90,0], lerp_mode step} give frame 1.0 a pre of [0,0,0].
                held = keyframe.has("post") ? keyframe.get("post") : keyframe.get("vector");
            } else {
                held = value;
            }
        }
    }
}
