/*
 * Registers a special item-model renderer under the backpack id and, for each item stack, draws a
 * 3D backpack through BagGeo.draw. The stack's look key is extracted first. submit then looks up
 * or creates a BagGeo.Bag for that look in a static map, so every stack with the same look shares
 * one animation state. It places the model inside the unit-cube bounds that getExtents reports and
 * passes the current partial tick on to BagGeo.
 */
package com.renronix.allayfolks.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.item.AllayBackpacks;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * 背包物品渲染器：按外观用 {@link BagGeo} 画 3D 背包。
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public class BackpackItemRenderer implements SpecialModelRenderer<String> {

    @SubscribeEvent
    static void register(RegisterSpecialModelRendererEvent event) {
        // The codec is a unit codec, so the model JSON needs only the type id to reach Unbaked.
        event.register(AllayFolks.id("backpack"), Unbaked.MAP_CODEC);
    }

    /** 供物品模型 JSON 解析的未烘焙版本，没有字段。 */
    public record Unbaked() implements SpecialModelRenderer.Unbaked<String> {
        /**
         * MapCodec.unit always decodes to this single instance.
         */
        public static final MapCodec<Unbaked> MAP_CODEC = MapCodec.unit(new Unbaked());

        public MapCodec<Unbaked> type() {
            return MAP_CODEC;
        }

        @Override
        public BackpackItemRenderer bake(SpecialModelRenderer.BakingContext context) {
            // Each bake yields a new renderer, but all of them share the static BAGS cache, so
            // animation state is not lost when models are rebaked.
            return new BackpackItemRenderer();
        }
    }

    @Override
    public String extractArgument(ItemStack stack) {
        // 外观键；为 null 时渲染按 "plain" 处理。
        return AllayBackpacks.look(stack);
    }

    /** 按外观缓存共享的 {@link BagGeo.Bag}，每种外观一份动画状态。 */
    private static final Map<String, BagGeo.Bag> BAGS = new HashMap<>();

    @Override
    public void submit(@Nullable String look, PoseStack pose, SubmitNodeCollector tasks,
                       int light, int overlay, boolean hasFoil, int outlineColor) {
        // 没有外观时用 "plain"。
        var bag = BAGS.computeIfAbsent(look == null ? "plain" : look, l -> {
            // A new bag is marked placed, so BagGeo hides its body bone and draws only the back
            // cubes. show("") keeps the main slot empty, so its controller stops instead of
            // animating.
            var b = new BagGeo.Bag();
            b.look = l;
            b.placed = true;
            b.show("");
            return b;
        });
        // The partial tick is passed through BagGeo.draw to the GeckoLib render pass.
        float ticks = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f);                       // 移到方块中心
        // Both translations run before the rotation, so they are measured in unrotated item space.
        // BagGeo.draw adds its own Y flip and downward shift inside this pushed pose.
        pose.translate(0f, 0.7375f, 0.359375f);
        pose.rotateDegrees(Axis.XP, 180.0f);
        BagGeo.draw(bag, pose, tasks, light, ticks);
        // Popping restores the caller's pose stack, so later item rendering is unaffected.
        pose.popPose();
    }

    /**
     * Reports the unit cube from (0,0,0) to (1,1,1) as the model's bounds.
     */
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(0, 0, 0));
        output.accept(new Vector3f(1, 1, 1));
    }
}
