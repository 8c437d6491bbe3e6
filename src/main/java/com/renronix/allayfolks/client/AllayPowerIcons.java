package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.event.SkillToggle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client presentation for the per-allay boon marker effects: hidden icons and their tooltips. */
@EventBusSubscriber(modid = "allayfolks", value = Dist.CLIENT)
public final class AllayPowerIcons {

    private AllayPowerIcons() {
    }

    /**
     * True while skills are toggled off on the client.
     */
    public static boolean sealed() {
        // Tooltips and hints switch on this, so sealed and unsealed look different.
        return !SkillToggle.clientOn;
    }

    /**
     * Client extensions shared by every boon marker effect.
     */
    private static final IClientMobEffectExtensions ICON = new IClientMobEffectExtensions() {
        // Boon markers are not shown in the GUI effect list.
        @Override
        public boolean isVisibleInGui(MobEffectInstance instance) {
            // Hiding is shared by every boon marker; they still exist as effects.
            return false;
        }
    };

    @SubscribeEvent
    static void registerExtensions(RegisterClientExtensionsEvent event) {
        // One shared extension serves every boon's marker effect.
        for (var boon : AllayBoons.Boon.values()) {
            event.registerMobEffect(ICON, boon.marker().value());
        }
    }

    @SubscribeEvent
    static void onEffectTooltip(GatherEffectScreenTooltipsEvent event) {
        // Null for effects that aren't boon markers, whose tooltips are left untouched.
        var boon = AllayBoons.Boon.ofMarker(event.getEffectInstance().getEffect());
        if (boon == null) {
            return;
        }
        // Keep only the first line, then describe the boon.
        List<Component> tip = event.getTooltip();
        // Everything past the effect's name line is dropped before the boon text is added.
        while (tip.size() > 1) {
            tip.remove(tip.size() - 1);
        }
        event.getTooltip().add(Component.translatable("effect.allayfolks.allay_power").withStyle(ChatFormatting.GRAY));
        // Sealed boons are shown greyed out instead of aqua.
        event.getTooltip().add(Component.translatable(boon.whenId()).withStyle(sealed() ? ChatFormatting.DARK_GRAY : ChatFormatting.AQUA));
        if (sealed()) {
            // The hint names whichever key is bound to the skills toggle.
            event.getTooltip().add(Component.translatable("effect.allayfolks.allay_power_sealed_hint", Component.keybind("key.allayfolks.skills")).withStyle(ChatFormatting.GRAY));
        }
    }
}
