package com.renronix.allayfolks.client;

import com.mojang.serialization.MapCodec;
import com.renronix.allayfolks.AllayFolks;
import com.renronix.allayfolks.compat.AllayCompassSlots;
import com.renronix.allayfolks.item.AllayCompasses;
import com.renronix.allayfolks.registry.ModDataComponents;

import javax.annotation.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The compass's heat tint and its place on the HUD.
 *
 * <p>The heat: the warmth of the compass's target for the local player, mapped to the model's `tint`
 * source.</p>
 *
 * <p>The HUD: a worn compass is drawn above the hotbar.</p>
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayCompassHud {

    /** The compass's color ramp from warmth 0 (0xA44CFF) to warmth 1 (0x60DCFF). */
    private static final int[] HEAT = {0xA44CFF, 0x7A74FF, 0x60DCFF};

    private AllayCompassHud() {}

    /**
     * The compass's `tint` source: the color for the warmth of the compass's target.
     */
    public record Heat() implements ItemTintSource {

        public static final MapCodec<Heat> CODEC = MapCodec.unit(new Heat());

        @Override
        public int calculate(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity holder) {
            // heat returns 24-bit RGB, so the alpha is forced to opaque here.
            return ARGB.opaque(heat(stack));
        }

        @Override
        public MapCodec<Heat> type() {
            return CODEC;
        }
    }

    @SubscribeEvent
    static void registerColors(RegisterColorHandlersEvent.ItemTintSources event) {
        // This id must match the tint type named in the compass's item model. The unit codec
        // carries no fields.
        event.register(AllayFolks.id("compass_heat"), Heat.CODEC);
    }

    /** Warmth → color by linear interpolation over the ramp steps. */
    private static int heat(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        GlobalPos target = stack.get(ModDataComponents.ALLAY_COMPASS_TARGET.get());
        // Three colors make two segments. Warmth 0.75 gives step 1.5, which is halfway between the
        // second and third colors. Without a player, warmth is 0 and the first color is used.
        float step = (player == null ? 0f : AllayCompasses.warmth(target, player)) * (HEAT.length - 1);
        // At warmth 1 the step is 2. The cap keeps the index at 1 with alpha 1, so the result is
        // exactly the last color and ramp + 1 stays in range.
        int ramp = Math.min((int) step, HEAT.length - 2);
        float alpha = step - ramp;
        int origin = HEAT[ramp];
        int goal = HEAT[ramp + 1];
        int red = (int) Mth.lerp(alpha, (origin >> 16) & 0xff, (goal >> 16) & 0xff);
        int green = (int) Mth.lerp(alpha, (origin >> 8) & 0xff, (goal >> 8) & 0xff);
        int blue = (int) Mth.lerp(alpha, origin & 0xff, goal & 0xff);
        return (red << 16) | (green << 8) | blue;
    }

    // -- the HUD -----------------------------------------------------------

    @SubscribeEvent
    static void registerGuiLayers(RegisterGuiLayersEvent event) {
        // Registered above the experience level, so it draws after that layer.
        event.registerAbove(
                VanillaGuiLayers.EXPERIENCE_LEVEL,
                Identifier.fromNamespaceAndPath("allayfolks", "allay_compass"),
                AllayCompassHud::render);
    }

    private static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        Player player = mc.player;
        // Spectators get no compass, and canHurtPlayer below needs a game mode.
        if (player == null || player.isSpectator() || mc.gameMode == null) {
            return;
        }
        ItemStack compass = AllayCompassSlots.worn(player);
        if (compass.isEmpty()) {
            return;
        }
        // Higher when the health row is shown.
        int y = graphics.guiHeight() - (mc.gameMode.canHurtPlayer() ? 54 : 40);
        // Centered: a 16-unit item starts 8 left of the middle. It sits 54 units from the bottom
        // when the health row shows, 40 otherwise.
        graphics.item(player, compass, graphics.guiWidth() / 2 - 8, y, 0);
    }
}
