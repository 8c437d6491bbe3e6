// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

/**
 * A model whose files follow the block paths from one asset id: geo/block/NAME.geo.json,
 * textures/block/NAME.png and animations/block/NAME.animation.json.
 */
public class DefaultedBlockGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final Identifier model;
    private final Identifier texture;
    private final Identifier animation;

    public DefaultedBlockGeoModel(Identifier assetSubpath) {
        String namespace = assetSubpath.getNamespace();
        String path = assetSubpath.getPath();
        this.model = Identifier.fromNamespaceAndPath(namespace, "geo/block/" + path + ".geo.json");
        this.texture = Identifier.fromNamespaceAndPath(namespace, "textures/block/" + path + ".png");
        this.animation = Identifier.fromNamespaceAndPath(namespace, "animations/block/" + path + ".animation.json");
    }

    @Override
    public Identifier getModelResource(GeoRenderState renderState) {
        return model;
    }

    @Override
    public Identifier getTextureResource(GeoRenderState renderState) {
        return texture;
    }

    @Override
    public Identifier getAnimationResource(T animatable) {
        return animation;
    }
}
