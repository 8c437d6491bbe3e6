package com.renronix.allayfolks.client;

import com.google.common.reflect.TypeToken;
import com.renronix.allayfolks.entity.AbstractModAllay;
import com.renronix.allayfolks.entity.variant.SpiritAllay;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * A spirit inside the mob it possesses: the spirit itself isn't drawn, and the mob it holds glows with a soul
 * outline for as long as the possession lasts.
 */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class PossessedGlow {
    /** The soul-blue outline of a possessed mob. */
    private static final int OUTLINE = 0xFF5FD3E0;

    /** Entity ids of the mobs possessed this tick; refreshed every client tick. */
    private static final Set<Integer> POSSESSED = new HashSet<>();

    private PossessedGlow() {
    }

    /** Whether this allay is a spirit inside a mob, and so not drawn. */
    public static boolean hides(AbstractModAllay allay) {
        return allay instanceof SpiritAllay spirit && spirit.possessedId() >= 0;
    }

    @SubscribeEvent
    static void onClientTick(ClientTickEvent.Post event) {
        POSSESSED.clear();
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof SpiritAllay spirit && spirit.possessedId() >= 0) {
                POSSESSED.add(spirit.possessedId());
            }
        }
    }

    @SubscribeEvent
    static void addRenderData(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(
                new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {},
                (entity, state) -> {
                    if (POSSESSED.contains(entity.getId())) state.outlineColor = OUTLINE;
                });
    }
}
