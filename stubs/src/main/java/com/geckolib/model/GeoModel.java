// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

/** Where an animatable's geometry, texture and animations come from. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);

    public abstract Identifier getTextureResource(GeoRenderState renderState);

    public abstract Identifier getAnimationResource(T animatable);

    /** The loaded model for the id, or the missing-model stand-in. */
    public BakedGeoModel getBakedModel(Identifier location) {
        return GeckoLibResources.getBakedModels().cache().getOrDefault(location, BakedGeoModel.MISSINGNO);
    }
}
