package com.renronix.allayfolks.client.renderer;

import com.geckolib.renderer.GeoItemRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.renronix.allayfolks.item.AllayLanternItem;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.AttachFace;

/** The allay lantern item: the floor lantern, unlit, in the empty theme. */
public class AllayLanternItemRenderer extends GeoItemRenderer<AllayLanternItem> {

    public AllayLanternItemRenderer() {
        super(new com.geckolib.model.GeoModel<>() {
            @Override
            public Identifier getModelResource(GeoRenderState state) {
                return AllayLanternModel.geo(AttachFace.FLOOR);
            }

            @Override
            public Identifier getTextureResource(GeoRenderState state) {
                return AllayLanternModel.texture("empty", "dark");
            }

            @Override
            public Identifier getAnimationResource(AllayLanternItem lantern) {
                return Identifier.fromNamespaceAndPath("allayfolks", "block/allay_lantern_floor");
            }
        });
    }
}
