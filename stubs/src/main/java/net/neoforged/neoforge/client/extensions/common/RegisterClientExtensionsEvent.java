// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus so mods give effects their client extensions. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects = new LinkedHashMap<>();

    public void registerMobEffect(IClientMobEffectExtensions extensions, MobEffect... effects) {
        for (MobEffect effect : effects) {
            if (mobEffects.putIfAbsent(effect, extensions) != null) {
                throw new IllegalStateException("Duplicate client effect extensions for " + effect);
            }
        }
    }
}
