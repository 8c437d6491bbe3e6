// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.cache;

import com.geckolib.cache.animation.BakedAnimations;
import com.geckolib.cache.model.BakedGeoModel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The loaded models and animations by resource id (none are loaded in the stand-in). */
public final class GeckoLibResources {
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

    /** One kind of loaded resource, by id. */
    public record Resources<T>(Map<Identifier, T> cache) {
    }
}
