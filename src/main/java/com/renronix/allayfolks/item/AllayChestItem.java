/*
 * Makes the Allay chest's block item a GeckoLib animatable by supplying an animation cache and an
 * item renderer. The renderer provider creates its AllayChestItemRenderer on first request and
 * hands back that same instance on every later call.
 */
package com.renronix.allayfolks.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.client.renderer.AllayChestItemRenderer;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The Allay chest's block item, drawn by a GeckoLib renderer.
 */
public class AllayChestItem extends AllayHomeBlockItem implements GeoItem {
    /**
     * Created once for this item object and handed out by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AllayChestItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Left empty, so the item registers no animation controllers.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AllayChestItemRenderer renderer;

            @Override
            public AllayChestItemRenderer getGeoItemRenderer() {
                // Built lazily on first request rather than when the provider is made, then
                // reused.
                if (this.renderer == null) {
                    this.renderer = new AllayChestItemRenderer();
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
