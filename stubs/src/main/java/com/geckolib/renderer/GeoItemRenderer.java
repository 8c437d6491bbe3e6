// Stand-in for GeckoLib: only what Allay Folks calls.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Draws an item with a GeckoLib model; the stack drawn is the related object of each pass. */
public class GeoItemRenderer<T extends Item & GeoAnimatable>
        implements GeoRenderer<T, ItemStack, GeoItemRenderer.ItemRenderState> {
    private final GeoModel<T> model;
    private final List<GeoRenderLayer<T, ItemStack, ItemRenderState>> renderLayers = new ArrayList<>();

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public List<GeoRenderLayer<T, ItemStack, ItemRenderState>> getRenderLayers() {
        return renderLayers;
    }

    public GeoItemRenderer<T> withRenderLayer(GeoRenderLayer<T, ItemStack, ItemRenderState> layer) {
        this.renderLayers.add(layer);
        return this;
    }

    /**
     * Empty in this stub, so nothing about the item or stack is added to the render state; the
     * state holds only what the caller puts in.
     */
    @Override
    public void addRenderData(T animatable, @Nullable ItemStack stack, ItemRenderState renderState, float partialTick) {
    }

    /** The render state of an item pass. */
    public static class ItemRenderState implements GeoRenderState {
        private final Map<DataTicket<?>, Object> data = new IdentityHashMap<>();

        @Override
        public Map<DataTicket<?>, Object> getDataMap() {
            return data;
        }
    }
}
