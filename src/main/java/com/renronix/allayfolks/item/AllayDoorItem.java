/*
 * Wires the allay door block item into GeckoLib: it keeps one animatable cache, registers no
 * animation controllers, and gives GeckoLib a render provider that builds the item renderer lazily
 * and reuses it.
 */
package com.renronix.allayfolks.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.client.renderer.AllayDoorItemRenderer;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Allay door block item rendered through GeckoLib. */
public class AllayDoorItem extends AllayHomeBlockItem implements GeoItem {
    /**
     * Created once when this item is constructed and handed back unchanged by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public AllayDoorItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Left empty, so no animation controllers are registered for this item.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private AllayDoorItemRenderer renderer;
            @Override
            public AllayDoorItemRenderer getGeoItemRenderer() {
                // Built on the first request rather than when the provider is created; later calls
                // return the same renderer.
                if (renderer == null) renderer = new AllayDoorItemRenderer();
                return renderer;
            }
        });
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
