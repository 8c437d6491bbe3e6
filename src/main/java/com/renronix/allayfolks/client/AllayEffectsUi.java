package com.renronix.allayfolks.client;

import com.renronix.allayfolks.entity.AllayBoons;
import com.renronix.allayfolks.registry.ModEffects;

import java.util.Collection;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * While the player has the allay boons effect, hides that effect and its individual
 * parts from the shown effects list.
 */
public final class AllayEffectsUi {
    private AllayEffectsUi() {}

    public static Collection<MobEffectInstance> shown(Player player,
                                                      Collection<MobEffectInstance> effects) {
        // Without the boons effect the same collection comes back unchanged.
        if (!player.hasEffect(ModEffects.ALLAY_BOONS)) return effects;
        // The result is a new unmodifiable list.
        return effects.stream()
                .filter(effect -> !AllayBoons.isBoonPart(player, effect)
                        && effect.getEffect().value() != ModEffects.ALLAY_BOONS.get())
                .toList();
    }
}
