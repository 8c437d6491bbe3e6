// Stand-in for Minecraft: only what Allay Folks calls.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Keeps what hurt an entity, to tell how it died. The stand-in tells only the plain death. */
public class CombatTracker {
    private final LivingEntity mob;

    public CombatTracker(LivingEntity mob) {
        this.mob = mob;
    }

    public Component getDeathMessage() {
        return Component.translatable("death.attack.generic", mob.getDisplayName());
    }
}
