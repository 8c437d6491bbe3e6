/*
 * Renders CameraItem through GeckoLib with the default block-style geo model for
 * allayfolks:camera, which derives its model, texture and animation resources from that one id.
 */
package com.renronix.allayfolks.client.renderer;

import com.geckolib.model.DefaultedBlockGeoModel;
import com.geckolib.renderer.GeoItemRenderer;
import com.renronix.allayfolks.item.CameraItem;

import net.minecraft.resources.Identifier;

public class CameraItemRenderer extends GeoItemRenderer<CameraItem> {

    public CameraItemRenderer() {
        super(new DefaultedBlockGeoModel<>(Identifier.fromNamespaceAndPath("allayfolks", "camera")));
    }
}
