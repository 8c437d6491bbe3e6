/*
 * Defines the camera's block item, which GeckoLib draws, and gives it a one-line gray tooltip. The
 * cache made with each item instance holds the animation state that the registered controller
 * drives. The single controller keeps the packed clip looping. The render provider builds its
 * renderer once and reuses it.
 */
package com.renronix.allayfolks.item;

import com.geckolib.animatable.GeoItem;
import com.geckolib.animatable.client.GeoRenderProvider;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.renronix.allayfolks.client.renderer.CameraItemRenderer;
import com.renronix.allayfolks.entity.AllayAnimController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

public class CameraItem extends BlockItem implements GeoItem {

    /**
     * Built once and shared by every instance; thenLoop makes the clip repeat rather than stop
     * after one play.
     */
    private static final RawAnimation PACKED = RawAnimation.begin()
            .thenLoop("animation.camera.packed");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CameraItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> tooltip, TooltipFlag flag) {
        // Lines are gathered first and then passed to the consumer in order. Only the translated
        // tip is added, whatever the stack or flag.
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("item.allayfolks.camera.tip").withStyle(ChatFormatting.GRAY));
        lines.forEach(tooltip);
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            private CameraItemRenderer renderer;

            @Override
            public CameraItemRenderer getGeoItemRenderer() {
                // The renderer is created on first request and kept, so later frames reuse the
                // same one.
                if (this.renderer == null) {
                    this.renderer = new CameraItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The handler answers every call with setAndContinue on the packed loop, so this
        // controller never switches to another animation.
        controllers.add(new AllayAnimController("case", 0, state -> state.setAndContinue(PACKED)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
