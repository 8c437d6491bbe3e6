// Stand-in for NeoForge: only what Allay Folks calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.effect.MobEffectInstance;

/** Client-side extras of a mob effect. */
public interface IClientMobEffectExtensions {
    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }
}
