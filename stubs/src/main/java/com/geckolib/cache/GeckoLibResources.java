// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache;

import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.animation.BoneAnimation;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.loading.loader.GeckoLibGsonLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.DataFiles;

/** The loaded models and animations by resource id (the animation files are loaded at the client's start). */
public final class GeckoLibResources {
    private static final String ANIMATION_FOLDER = "geckolib/animations";
    /** An animation file's name ends so, before .json. */
    private static final String ANIMATION_NAME = ".animation";
    private static final Resources<BakedAnimations> ANIMATIONS = new Resources<>(new HashMap<>());
    private static final Resources<BakedGeoModel> MODELS = new Resources<>(new HashMap<>());

    private GeckoLibResources() {
    }

    public static Resources<BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Resources<BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    /**
     * Loads every assets/NS/geckolib/animations/**.animation.json the class loader sees into the
     * animation cache, by the id NS:PATH of its path below animations/ without .animation.json.
     */
    public static void loadAnimations(ClassLoader loader) throws IOException {
        DataFiles.fromClassPath(loader, "assets").json(ANIMATION_FOLDER).forEach((id, texts) -> {
            if (id.getPath().endsWith(ANIMATION_NAME)) {
                loadAnimationFile(id.getNamespace(), id.getPath().substring(0, id.getPath().length() - ANIMATION_NAME.length()),
                        texts.getLast());
            }
        });
    }

    /** Bakes one animation file, assets/NS/geckolib/animations/ID.animation.json, into the cache as NS:ID. */
    private static void loadAnimationFile(String namespace, String id, String text) {
        JsonObject json = new GeckoLibGsonLoader().deserializeGeckoLibAnimationFile(JsonParser.parseString(text),
                Identifier.fromNamespaceAndPath(namespace, ANIMATION_FOLDER + "/" + id + ANIMATION_NAME + ".json"));
        Map<String, Animation> animations = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("animations").entrySet()) {
            JsonObject animation = entry.getValue().getAsJsonObject();
            double length = animation.has("animation_length") ? animation.get("animation_length").getAsDouble() : 0;
            JsonElement loop = animation.get("loop");
            LoopType loopType = loop == null ? LoopType.PLAY_ONCE
                    : "hold_on_last_frame".equals(loop.getAsString()) ? LoopType.HOLD_ON_LAST_FRAME
                    : loop.getAsBoolean() ? LoopType.LOOP : LoopType.PLAY_ONCE;
            JsonObject bones = animation.has("bones") ? animation.getAsJsonObject("bones") : new JsonObject();
            animations.put(entry.getKey(), new Animation(entry.getKey(), length, loopType,
                    bones.keySet().stream().map(BoneAnimation::new).toArray(BoneAnimation[]::new)));
        }
        ANIMATIONS.cache().put(Identifier.fromNamespaceAndPath(namespace, id), new BakedAnimations(animations));
    }

    /** One kind of loaded resource, by id. */
    public record Resources<T>(Map<Identifier, T> cache) {
    }
}
