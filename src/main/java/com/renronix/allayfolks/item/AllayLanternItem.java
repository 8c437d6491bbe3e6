/*
 * Registers the lantern as a home block item that GeckoLib draws. The cache made with each item
 * instance is the one getAnimatableInstanceCache returns. createGeoRenderer hands over a provider
 * that builds its renderer lazily.
 */
package com.renronix.allayfolks.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.client.renderer.AllayLanternItemRenderer;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** An {@link AllayHomeBlockItem} for the lantern, rendered through GeckoLib. */
public class AllayLanternItem extends AllayHomeBlockItem implements GeoItem {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AllayLanternItem(Block block, Properties properties) {
        super(block, properties);
    }

    /**
     * No controllers are added here, so this item registers nothing for GeckoLib to drive.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AllayLanternItemRenderer renderer;

            @Override
            public AllayLanternItemRenderer getGeoItemRenderer() {
                // The renderer is built on the first request and then reused by this provider.
                if (this.renderer == null) {
                    this.renderer = new AllayLanternItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
