/*
 * Wraps the igniteForSeconds call inside Zombie.doHurtTarget so the call runs only when the
 * condition below returns true.
 */
package com.renronix.allayfolks.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.renronix.allayfolks.entity.AllayBoons;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Fire Thorns: a burning zombie's blow doesn't pass its fire on to the player under them.
@Mixin(Zombie.class)
public abstract class ZombieFireThornsMixin {
    @WrapWithCondition(method = "doHurtTarget",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;igniteForSeconds(F)V"))
    private boolean allayfolks$fireThorns(Entity target, float seconds) {
        // Returning false skips the ignite. Only a player with FIRE_THORNS active is spared; other
        // players and all non-player targets still catch fire.
        return !(target instanceof Player player && AllayBoons.Boon.FIRE_THORNS.isActive(player));
    }
}
