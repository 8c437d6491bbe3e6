// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.animatable.client;

import javax.annotation.Nullable;

import com.geckolib.renderer.GeoItemRenderer;

/** Hands out the renderer of an animated item. */
public interface GeoRenderProvider {
    @Nullable
    default GeoItemRenderer<?> getGeoItemRenderer() {
        return null;
    }
}
